/*
 * Entry point for the FRE host: every context requested, whatever its type argument, is a new
 * LaunchAppContext.
 */
package com.jalsaren.lapp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class LaunchAppExt implements FREExtension {

	public void initialize() {

	}
	
	@Override
	public FREContext createContext(String type) {
		return new LaunchAppContext();
	}

	@Override
	public void dispose() {

	}
}
