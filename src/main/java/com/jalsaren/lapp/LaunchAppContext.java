/*
 * Exposes native functions to an FRE host. getFunctions maps each host-visible name to a handler,
 * and each handler reads its arguments from the params array, acts through the context's current
 * Activity, and returns an FREObject or null. The handlers launch another installed package with a
 * data URI, read a string extra from the launching intent, and open bundled HTML in
 * WebViewActivity or an external browser. They also store values in the in-memory DynamicStorage
 * or in a private SharedPreferences file, and list installed package names matching a regex. Every
 * handler catches any exception and logs it. The static preference and app-list helpers are also
 * called from WebViewActivity's bridge.
 */
package com.jalsaren.lapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class LaunchAppContext extends FREContext {
	
	public static final String LOG_CAT = "LaunchAppContext";
	/**
	 * Name of the private preferences file shared by savePersistentParam and readPersistentParam;
	 * changing it leaves values saved under the old name unreadable here.
	 */
	public static final String SHARED_PREFERENCES = "LaunchAppPREF";
	
	public LaunchAppContext() {
	}
	
	/**
	 * Nothing to release: the handlers hold no state, and DynamicStorage lives on independently of
	 * the context.
	 */
	@Override
	public void dispose() {
	}

	/**
	 * Expects params[0] as a package name and params[1] as a URI string. It returns true after
	 * starting that package's launch intent. It returns false when the package has no launch
	 * intent, for example when it is not installed, and null if anything throws, such as a missing
	 * argument.
	 */
	public static class LaunchAppFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject object = null;
			try {
				Activity a = context.getActivity();
				String packageName = params[0].getAsString();
				String url = params[1].getAsString();
				PackageManager manager = a.getPackageManager();
				Intent mIntent = manager.getLaunchIntentForPackage(packageName);
				if (mIntent != null) {
					// The URI travels as the launch intent's data, so the started app can read it
					// from its incoming intent.
					mIntent.setData(Uri.parse(url));
					context.getActivity().startActivity(mIntent);
					object = FREObject.newObject(true);
				} else {
					object = FREObject.newObject(false);
				}
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return object;
		}

	}
	
	/**
	 * Looks up params[0] as a string extra on the intent that started the host Activity; both an
	 * absent extra and an error give null.
	 */
	public static class ReadExtraFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject object = null;
			try {
				Activity a = context.getActivity();
				String extraParamKey = params[0].getAsString();
				Intent i = a.getIntent();
				String value = i.getStringExtra(extraParamKey);
				if (value != null) {
					object = FREObject.newObject(value);
				}
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return object;
		}

	}
	
	public static class OpenHtmlFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			try {
				String url = params[0].getAsString();
				int screenOrientation = params[1].getAsInt();
				Activity a = context.getActivity();
				Intent i = new Intent(a.getApplicationContext(), WebViewActivity.class);
				i.putExtra(WebViewActivity.PAGE_PROP, url);
				i.putExtra(WebViewActivity.SCREEN_ORIENTATION, screenOrientation);
				// NEW_TASK is needed because the start goes through the application context, which
				// is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				a.getApplicationContext().startActivity(i);
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return null;
		}
	}

	/**
	 * Tries the explicit launcher component named in the component string first, passing the page
	 * URI and this app's package as the browser application id. Only if that component is missing
	 * does it fall back to a plain ACTION_VIEW for whatever app handles the URI.
	 */
	public static class OpenHtmlCromeFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			try {
				String url = params[0].getAsString();
				Uri uri = Uri.parse(url);
				Activity a = context.getActivity();
				Intent i = null;
				try {
					i = new Intent(Intent.ACTION_MAIN);
					i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setData(uri);
					i.putExtra(Browser.EXTRA_APPLICATION_ID, a.getPackageName());
					a.startActivity(i);
					Log.d(LOG_CAT, "start html in chrome!");
				} catch (ActivityNotFoundException e) {
					// If the fallback also finds no handler, its ActivityNotFoundException reaches
					// the outer catch and is only logged.
					i = new Intent(Intent.ACTION_VIEW, uri);
					a.startActivity(i);
					Log.d(LOG_CAT, "starting in chroome failed!");
				}
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return null;
		}
	}

	/**
	 * Stores params[1] under params[0] in the process-wide DynamicStorage; an existing key is
	 * overwritten and the value is gone once the process ends.
	 */
	public static class SaveDynamicParamFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			try {
				String key = params[0].getAsString();
				String value = params[1].getAsString();
				DynamicStorage.instance().put(key, value);
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return null;
		}
	}

	/**
	 * Returns the in-memory value for params[0], or null when the key was never saved or an error
	 * occurs.
	 */
	public static class ReadDynamicParamFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			try {
				String key = params[0].getAsString();
				String value = DynamicStorage.instance().get(key);
				if (value != null) {
					return FREObject.newObject(value);
				}
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return null;
		}
	}


	/**
	 * Writes every in-memory param as one JSON string to the debug log; nothing is returned to the
	 * host.
	 */
	public static class DumpParamsFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			try {
				String value = DynamicStorage.instance().getAllParamsAsJsonStr();
				Log.d(LOG_CAT, "dump params: " + value);
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
			}
			return null;
		}
	}

	/**
	 * params[0] is a regular expression. Returns getAppList's JSON array string, or the literal
	 * "[]" when the pattern does not compile or the lookup throws, so the host still receives a
	 * parsable empty array.
	 */
	public static class GetAppListFunction implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] params) {
			FREObject object = null;
			try {
				Activity a = context.getActivity();
				String regex = params[0].getAsString();
				String appList = getAppList(regex, a);
				object = FREObject.newObject(appList);
			} catch (Exception e) {
				Log.e(LOG_CAT, "LaunchAppFunction", e);
				try {
					object = FREObject.newObject("[]");
				} catch (FREWrongThreadException e1) {
					Log.e(LOG_CAT, "LaunchAppFunction", e1);
				}
			}

			return object;
		}

	}

    /**
     * Uses find rather than matches, so the regex may hit anywhere in the name: "game" keeps
     * com.x.gamebox as well as game.y. Names keep the package manager's order; no match gives
     * "[]".
     */
    public static String getAppList(String regex, Context a) {
        Pattern pattern = Pattern.compile(regex);
        List<ApplicationInfo> packages = a.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        JSONArray arr = new JSONArray();
        for (ApplicationInfo app: packages) {
            if (checkPackage(app.packageName, pattern)) {
                arr.put(app.packageName);
            }
        }
        return arr.toString();
    }

	/**
	 * An empty pattern finds a match in every name, so it lists all installed packages.
	 */
	private static boolean checkPackage(String pckg, Pattern pattern) {
		Matcher matcher = pattern.matcher(pckg);
		return matcher.find();
	}

    /**
     * params[0] is the key and params[1] the value, written to the private preferences file so it
     * survives restarts, unlike saveParam.
     */
    public static class SavePersistentParamFunction implements FREFunction {

        @Override
        public FREObject call(FREContext context, FREObject[] params) {
            try {
                Activity a = context.getActivity();
                String key = params[0].getAsString();
                String value = params[1].getAsString();
                savePersistentParam(key, value, a);
            } catch (Exception e) {
                Log.e(LOG_CAT, "LaunchAppFunction", e);
            }
            return null;
		}

    }

	/**
	 * commit writes synchronously on the calling thread before returning.
	 */
	public static void savePersistentParam(String key, String value, Context a) {
		SharedPreferences settings = a.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

    /**
     * Returns the stored string for params[0], or null when it is absent or any error occurs.
     */
    public static class ReadPersistentParamFunction implements FREFunction {

        @Override
        public FREObject call(FREContext context, FREObject[] params) {
            try {
                Activity a = context.getActivity();
                String key = params[0].getAsString();
                String value = readPersistentParam(key, a);
                if (value != null) {
                    return FREObject.newObject(value);
                }
            } catch (Exception e) {
                Log.e(LOG_CAT, "LaunchAppFunction", e);
            }
            return null;
        }
    }

    public static String readPersistentParam(String key, Context a) {
		SharedPreferences settings = a.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The null default lets callers tell a missing key from a stored empty string.
        return settings.getString(key, null);
	}

    /**
     * Keys are the names the host uses to call in, so they must match the host side exactly as
     * spelled; each call builds a new map with fresh handler instances.
     */
    @Override
	public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("lounchApp", new LaunchAppFunction());
        functions.put("readExtra", new ReadExtraFunction());
		functions.put("openHtml", new OpenHtmlFunction());
        functions.put("openHtmlChrome", new OpenHtmlCromeFunction());
		functions.put("saveParam", new SaveDynamicParamFunction());
		functions.put("readParam", new ReadDynamicParamFunction());
		functions.put("dumpParams", new DumpParamsFunction());
        functions.put("savePersistentParam", new SavePersistentParamFunction());
        functions.put("readPersistentParam", new ReadPersistentParamFunction());
        functions.put("getAppList", new GetAppListFunction());
        return functions;
	}
}
