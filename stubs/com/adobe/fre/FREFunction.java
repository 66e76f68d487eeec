// Stand-in for the AIR runtime's Java API (the runtime brings the real one): a function
// that the app's ActionScript side calls by name.
package com.adobe.fre;

public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
