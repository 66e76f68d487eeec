// Stand-in for the AIR runtime's Java API (the runtime brings the real one): a value passed
// between ActionScript and Java.
package com.adobe.fre;

public class FREObject {

	private final Object m_value;

	private FREObject(Object value) {
		m_value = value;
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public String getAsString() {
		// A wrong type throws ClassCastException here; AIR throws FRETypeMismatchException.
		return (String) m_value;
	}

	public int getAsInt() {
		return (Integer) m_value;
	}

	public boolean getAsBool() {
		return (Boolean) m_value;
	}
}
