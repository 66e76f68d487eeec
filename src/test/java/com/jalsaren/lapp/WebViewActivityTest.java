package com.jalsaren.lapp;

import static com.jalsaren.lapp.LaunchAppContextTest.installLauncher;
import static com.jalsaren.lapp.RuntimeExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the page and the web engine: Robolectric's WebView runs no page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * What openHtml("page.html") loads; bridge calls are only answered while this is the started
	 * page.
	 */
	private static final String PAGE = "file:///android_asset/page.html";
	/**
	 * Installed as a launcher in the tests that expect the close command or a link to start it.
	 */
	private static final String OWN_APP = "com.example.launchappext";

	private Application m_app;
	private WebViewActivity m_activity;
	private WebView m_web;
	private WebViewClient m_client;

	@Before
	public void setUp() throws Exception {
		m_app = RuntimeEnvironment.getApplication();
		// Going through openHtml gives the activity the same extras and flags it gets when the
		// extension is used.
		call(Robolectric.setupActivity(Activity.class), "openHtml", "page.html",
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Intent started = shadowOf(m_app).getNextStartedActivity();
		m_activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// The WebView is looked up by id 1, the id it carries inside WebViewActivity.
		m_web = m_activity.findViewById(1);
		m_client = shadowOf(m_web).getWebViewClient();
	}

	/**
	 * onPageStarted comes first because the client's answer depends on which page made the
	 * request.
	 */
	private WebResourceResponse request(String page, String url) {
		m_client.onPageStarted(m_web, page, null);
		return m_client.shouldInterceptRequest(m_web, url);
	}

	private String answer(String url) throws Exception {
		return new String(request(PAGE, url).getData().readAllBytes(), "UTF-8");
	}

	private Intent followLink(String url) {
		// true means the WebView is not left to load the link itself; the result is null when
		// nothing was started.
		assertTrue(m_client.shouldOverrideUrlLoading(m_web, url));
		return shadowOf(m_app).getNextStartedActivity();
	}

	@Test
	public void loadsTheAssetPageInTheGivenOrientation() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m_activity.getRequestedOrientation());
		assertEquals(PAGE, shadowOf(m_web).getLastLoadedUrl());
	}

	@Test
	public void bridgeKeepsParams() throws Exception {
		// Every query pair is stored, both color=red and size=2, and the answer body is empty.
		assertEquals("", answer("http://webviewext/saveparam?color=red&size=2"));
		assertEquals("red", answer("http://webviewext/readparam?id=color"));
		// An unknown id gives an empty body, not a null response.
		assertEquals("", answer("http://webviewext/readparam?id=never"));
		JSONObject all = new JSONObject(answer("http://webviewext/readall"));
		assertEquals("2", all.getString("size"));
		// The MIME type may carry a charset parameter, so only the part before ";" is compared.
		assertEquals("application/json", request(PAGE, "http://webviewext/readall").getMimeType().split(";")[0]);

		answer("http://webviewext/savepersistparam?lang=en");
		assertEquals("en", m_app.getSharedPreferences(LaunchAppContext.SHARED_PREFERENCES, 0).getString("lang", null));
		assertEquals("en", answer("http://webviewext/readpersistparam?id=lang"));
		assertEquals("", answer("http://webviewext/readpersistparam?id=never"));
	}

	@Test
	public void bridgeListsAppsClosesAndAnswersAssetPagesOnly() throws Exception {
		installLauncher("com.other.app");
		installLauncher(OWN_APP);
		// The filter is a regular expression, so the unescaped dots match any character.
		assertEquals("[\"com.other.app\"]", answer("http://webviewext/getapplist?filter=^com.other"));

		answer("http://webviewext/close");
		// close starts the launcher activity of the app's own package.
		assertEquals(OWN_APP, shadowOf(m_app).getNextStartedActivity().getComponent().getPackageName());

		// From a page outside the assets the bridge URL is not intercepted; null leaves the
		// request to the WebView.
		assertNull(request("http://www.studio.example/page.html", "http://webviewext/readall"));
	}

	@Test
	public void anchorsAreServedFromTheAssets() throws Exception {
		// A fragment on the asset URL is still served from the assets as text/html.
		WebResourceResponse response = request(PAGE, PAGE + "#x");
		assertEquals("text/html", response.getMimeType());
		assertTrue(new String(response.getData().readAllBytes(), "UTF-8").contains("id=\"x\""));
	}

	@Test
	public void linksStartAppsOrLoadInPlace() throws Exception {
		installLauncher("air.com.secretbuilders.HiddenObjectGames.theHoundOfTheBaskervilles");
		installLauncher("air.com.secretbuilders.community.communityPlatform");
		installLauncher(OWN_APP);
		String link = "http://www.studio.example/go?app=com.secretbuilders.hog";
		Intent started = followLink(link);
		assertEquals("air.com.secretbuilders.HiddenObjectGames.theHoundOfTheBaskervilles",
				started.getComponent().getPackageName());
		assertEquals(Uri.parse(link), started.getData());
		assertEquals("air.com.secretbuilders.community.communityPlatform",
				followLink("http://www.studio.example/go?app=com.secretbuilders.community").getComponent().getPackageName());
		// communitylib starts OWN_APP, not the community app whose name it begins with.
		assertEquals(OWN_APP,
				followLink("http://www.studio.example/go?app=com.secretbuilders.communitylib").getComponent().getPackageName());

		// A mobileInfo link becomes a VIEW intent carrying the link as data.
		link = "http://www.studio.example/mobileInfo?id=3";
		started = followLink(link);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(link), started.getData());

		link = "http://www.studio.example/news.html";
		// An ordinary link starts nothing, yet the client loads it into the WebView itself.
		assertNull(followLink(link));
		assertEquals(link, shadowOf(m_web).getLastLoadedUrl());
	}

	@Test
	public void getQueryParamsDecodesNamesAndValues() {
		// "%26" is decoded after the pairs are split, so "c%26d" is one value "c&d"; "k" repeats,
		// keeping both values in order; "e" has no "=" and maps to an empty string.
		Map<String, List<String>> params = WebViewActivity.getQueryParams("http://x.example/p?a%20b=c%26d&k=1&k=2&e");
		assertEquals(Arrays.asList("c&d"), params.get("a b"));
		assertEquals(Arrays.asList("1", "2"), params.get("k"));
		assertEquals(Arrays.asList(""), params.get("e"));
	}
}
