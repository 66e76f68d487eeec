/*
 * Drives each extension function through RuntimeExample.call with a live Activity, then checks
 * what it did through Robolectric: the shadow application's started intents, ShadowLog and
 * SharedPreferences. install registers fake activities and intent filters in the shadow package
 * manager, so the launch, browser and app-list functions have something to find. Because call
 * builds and disposes a fresh extension and context on every call, the save-then-read tests depend
 * on values outliving one context.
 */
package com.jalsaren.lapp;

import static com.jalsaren.lapp.RuntimeExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchAppContextTest {

	private Application m_app;
	/**
	 * Created, started and resumed by setupActivity, so each function gets a running Activity.
	 */
	private Activity m_activity;

	@Before
	public void setUp() {
		m_app = RuntimeEnvironment.getApplication();
		m_activity = Robolectric.setupActivity(Activity.class);
	}

	/** Installs an app whose activity <package>.Main answers the action, category and scheme. */
	static void install(String packageName, String action, String category, String scheme) throws Exception {
		// The activity is always named <package>.Main; the Chrome case expects
		// "com.android.chrome/com.android.chrome.Main" from this.
		ComponentName c = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The activity is added before its filter, so the filter has a component to attach to.
		shadowOf(pm).addActivityIfNotPresent(c);
		shadowOf(pm).addIntentFilterForActivity(c, filter);
	}

	/**
	 * An entry that answers MAIN in the LAUNCHER category with no data scheme, like an app's
	 * home-screen icon.
	 */
	static void installLauncher(String packageName) throws Exception {
		install(packageName, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
	}

	/**
	 * Pops the next recorded started intent, or null when none is left; each call consumes one, so
	 * checks must follow the order of starts.
	 */
	private Intent nextStarted() {
		return shadowOf(m_app).getNextStartedActivity();
	}

	@Test
	public void offersTheTenFunctions() {
		LaunchAppExt extension = new LaunchAppExt();
		extension.initialize();
		// Compares the exact key set, so a renamed, added or dropped function fails; names are
		// used as the extension spells them.
		assertEquals(new HashSet<String>(Arrays.asList("lounchApp", "readExtra", "openHtml", "openHtmlChrome",
				"saveParam", "readParam", "dumpParams", "savePersistentParam", "readPersistentParam", "getAppList")),
				extension.createContext("").getFunctions().keySet());
		extension.dispose();
	}

	@Test
	public void lounchAppStartsTheInstalledAppWithTheUrl() throws Exception {
		installLauncher("com.other.app");
		// The second argument travels as the intent's data, while the first selects the target
		// package.
		assertTrue(call(m_activity, "lounchApp", "com.other.app", "http://x.example/a").getAsBool());
		Intent started = nextStarted();
		assertEquals("com.other.app", started.getComponent().getPackageName());
		assertEquals(Uri.parse("http://x.example/a"), started.getData());

		// For a package that is not installed the function answers false and starts nothing.
		assertFalse(call(m_activity, "lounchApp", "com.missing.app", "http://x.example/a").getAsBool());
		assertNull(nextStarted());
	}

	@Test
	public void readExtraReadsTheStartingIntent() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("level", "7")).setup().get();
		assertEquals("7", call(a, "readExtra", "level").getAsString());
		// An absent extra gives a null FREObject, not an empty string.
		assertNull(call(a, "readExtra", "other"));
	}

	@Test
	public void openHtmlStartsTheWebViewActivity() throws Exception {
		// The orientation goes in as an Integer, which call turns into an int FREObject.
		call(m_activity, "openHtml", "page.html", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Intent started = nextStarted();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("page.html", started.getStringExtra(WebViewActivity.PAGE_PROP));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				started.getIntExtra(WebViewActivity.SCREEN_ORIENTATION, -1));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void openHtmlChromeFallsBackToAView() throws Exception {
		// With checks on, starting an intent that no installed activity matches throws, so the
		// VIEW intent below has to resolve to the browser.
		shadowOf(m_app).checkActivities(true);
		// With no Chrome installed, the result is an implicit VIEW intent with no component set.
		install("com.some.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
		call(m_activity, "openHtmlChrome", "http://x.example/");
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertNull(started.getComponent());
		assertEquals(Uri.parse("http://x.example/"), started.getData());

		// Once com.android.chrome is present, the same call targets its component explicitly
		// instead.
		install("com.android.chrome", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, "http");
		call(m_activity, "openHtmlChrome", "http://x.example/");
		started = nextStarted();
		assertEquals("com.android.chrome/com.android.chrome.Main", started.getComponent().flattenToString());
		assertEquals(Uri.parse("http://x.example/"), started.getData());
	}

	@Test
	public void paramsAreKeptInMemoryAndDumped() throws Exception {
		call(m_activity, "saveParam", "score", "12");
		assertEquals("12", call(m_activity, "readParam", "score").getAsString());
		assertNull(call(m_activity, "readParam", "unknown"));

		// Cleared so that get(0) is the dump line and not an earlier message.
		ShadowLog.clear();
		call(m_activity, "dumpParams");
		String logged = ShadowLog.getLogsForTag(LaunchAppContext.LOG_CAT).get(0).msg;
		// The message is "dump params: " plus a JSON object; for example "dump params:
		// {"score":"12"}" yields score 12 after the prefix is cut off.
		assertEquals("12", new JSONObject(logged.substring("dump params: ".length())).getString("score"));
	}

	@Test
	public void persistentParamsAreKeptInSharedPreferences() throws Exception {
		call(m_activity, "savePersistentParam", "user", "ann");
		// Mode 0 is MODE_PRIVATE; reading the file directly shows the value reached storage and is
		// not only held in memory.
		assertEquals("ann", m_app.getSharedPreferences(LaunchAppContext.SHARED_PREFERENCES, 0).getString("user", null));
		assertEquals("ann", call(m_activity, "readPersistentParam", "user").getAsString());
		assertNull(call(m_activity, "readPersistentParam", "unknown"));
	}

	@Test
	public void getAppListMatchesInstalledPackages() throws Exception {
		installLauncher("com.other.app");
		// The argument is a regular expression; "[" does not compile, yet the answer is an empty
		// JSON array rather than an error.
		assertEquals("[\"com.other.app\"]", call(m_activity, "getAppList", "^com\\.other").getAsString());
		assertEquals("[]", call(m_activity, "getAppList", "[").getAsString());
	}
}
