package com.jalsaren.lapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays the AIR runtime's part under Robolectric. It loads the extension, hands
 * its context a running Activity, calls the function named by -Dfn with the arguments given
 * by -Dargs (comma separated, whole numbers as ints), and prints the result and any intent
 * that the function started. The tests call functions the same way, through call().
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeExample {

	/**
	 * Each call makes and disposes its own extension and context, so the param tests pass only
	 * because saved values outlive them.
	 */
	public static FREObject call(Activity activity, String name, Object... args) throws Exception {
		LaunchAppExt extension = new LaunchAppExt();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setActivity(activity);
		FREObject[] params = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// Only Integer and String arguments are handled; any other type throws
			// ClassCastException.
			params[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
					: FREObject.newObject((String) args[i]);
		}
		// An unknown function name makes get() return null and the call throw.
		FREObject result = context.getFunctions().get(name).call(context, params);
		context.dispose();
		extension.dispose();
		return result;
	}

	@Test
	public void run() throws Exception {
		String name = System.getProperty("fn", "getAppList");
		// With no -Dargs, split gives one empty string, so the function gets a single "" argument.
		String[] given = System.getProperty("args", "").split(",");
		Object[] args = new Object[given.length];
		for (int i = 0; i < given.length; i++) {
			// Digits beyond the int range throw NumberFormatException here.
			args[i] = given[i].matches("-?\\d+") ? (Object) Integer.valueOf(given[i]) : given[i];
		}
		FREObject result = call(Robolectric.setupActivity(Activity.class), name, args);
		Object value = null;
		if (result != null) {
			try {
				// A boolean result fails the String cast and is read as a bool instead; an int
				// result is not handled.
				value = result.getAsString();
			} catch (ClassCastException e) {
				value = result.getAsBool();
			}
		}
		System.out.println(name + " returned: " + value);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
