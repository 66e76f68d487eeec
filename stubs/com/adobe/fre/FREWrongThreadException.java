// Stand-in for the AIR runtime's Java API (the runtime brings the real one): thrown when a
// value is made off the runtime's thread.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
