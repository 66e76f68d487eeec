/*
 * Keeps string key-value pairs in memory for the life of the process behind one eagerly created
 * instance. Every access is synchronized on that instance, so extension functions and the web page
 * bridge share one consistent map.
 */
package com.jalsaren.lapp;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicStorage {

	private static final DynamicStorage m_instance = new DynamicStorage();
	
	private final Map<String, String>m_map = new HashMap<String, String>();
	
	public static DynamicStorage instance() {
		return m_instance;
	}
	
	private DynamicStorage() {		
	}
	
	public synchronized void put(String key, String value) {
		m_map.put(key, value);
	}
	
	public synchronized String get(String key) {
		return m_map.get(key);
	}
	
	/**
	 * Builds the JSON under the same lock, so no put can change the map mid-iteration; an empty
	 * map gives "{}", and a null key makes put throw JSONException, which is logged and the entry
	 * skipped.
	 */
	public synchronized String getAllParamsAsJsonStr() {
		JSONObject o = new JSONObject();
		for (String key: m_map.keySet()) {
			String value = m_map.get(key);
			try {
				o.put(key, value);
			} catch (JSONException e) {
				Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
			}
		}
		return o.toString();
	}

}
