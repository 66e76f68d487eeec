// Stand-in for the AIR runtime's Java API (the runtime brings the real one): the extension
// entry point that the runtime loads.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String type);

	void dispose();
}
