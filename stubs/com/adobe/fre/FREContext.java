// Stand-in for the AIR runtime's Java API (the runtime brings the real one): the context
// that offers the extension's functions by name and knows the app's Activity.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

	private Activity m_activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return m_activity;
	}

	/** The runtime's side hands the context the app's Activity. */
	public void setActivity(Activity activity) {
		m_activity = activity;
	}
}
