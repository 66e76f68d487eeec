/*
 * Shows one bundled HTML page from the app's assets in a full-screen WebView and lets that page
 * call native code. The launching intent supplies the asset path and a screen orientation. Links
 * the page follows are either turned into app launch intents or loaded in the same view. Requests
 * to the pseudo host webviewext, honored only while the current page is an asset page, are parsed
 * as commands with query parameters. They are answered with an application/json response holding
 * the string JsBridge returns, which reaches DynamicStorage and LaunchAppContext's preference and
 * app-list helpers. Asset URLs carrying a # fragment are served straight from the assets.
 */
package com.jalsaren.lapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

	public static final String PAGE_PROP = "page_prop";
	/**
	 * Intent extra holding an ActivityInfo orientation constant; when absent,
	 * SCREEN_ORIENTATION_UNSPECIFIED is used.
	 */
	public static final String SCREEN_ORIENTATION = "orientation";
    public static final String PREFS_NAME = "WEB_PREFS";

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int screenOrientation = getIntent().getIntExtra(SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		this.setRequestedOrientation(screenOrientation);
		super.onCreate(savedInstanceState);
		final WebView web = new WebView(this);
		web.setId(1);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
        final JsBridge bridge = new JsBridge(this);
		// No cache, so every load reads the page and its resources fresh.
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Gives the page localStorage and sessionStorage.
        web.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            web.getSettings().setAllowFileAccessFromFileURLs(true);
            web.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

		// Requests focus on press and release when the view lacks it, so focus-dependent page
		// input such as text fields can work; returning false passes the event on to the WebView's
		// own handling.
		web.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()){
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		/*
		 * Sets the web view as the content of the activity, filling the whole screen.
		 */
		setContentView(web, l);
		// The value is a percentage, so 100 starts the page unscaled.
		web.setInitialScale(100);

		// Page console messages are discarded rather than logged.
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}

		});

		web.setWebViewClient(new WebViewClient() {
			// URL of the page most recently started; volatile because shouldInterceptRequest reads
			// it on a thread other than the one onPageStarted runs on.
			private volatile String m_pageUrl;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				m_pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			// Gates the command handler: only pages loaded from the app's own assets may issue
			// webviewext commands.
			private boolean isAssetPage() {
				String page = m_pageUrl;
				return page != null && page.startsWith("file:///android_asset/");
			}

			// Always returns true, so the WebView never navigates by itself: a recognized URL
			// starts the matching app with the URL as data, and any other is loaded into this same
			// view.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = getCustomIntentToLaunch(url, view);
				if (intent != null) {
					intent.setData(Uri.parse(url));
					view.getContext().startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

            // Splits everything after the first ? on & and decodes each pair; a URL without ?
            // gives an empty map, and a repeated key keeps its last value. Example: "x?a=1&b"
            // gives a=1 and b="".
            private Map<String, String> getParams(String url) {
                Map<String, String> params = new HashMap<String, String>();
                if (url.indexOf("?") > -1) {
                    String paramString = url.substring(url.indexOf("?") + 1);
                    String[] paramArray = paramString.split("&");
                    for (int i = 0; i < paramArray.length; i++) {
                        addParam(paramArray[i], params);
                    }
                }
                return params;
            }

            // Splitting happens before decoding, so encoded & and = inside values do not break
            // pairs. "a=" and "a" both store an empty value, while a pair with more than one raw =
            // is dropped.
            private void addParam(String paramStr, Map<String, String> paramsMap) {
                String[] paramKeyValue = paramStr.split("=");
                try {
                    for (int i = 0; i < paramKeyValue.length; i++) {
                        paramKeyValue[i] = URLDecoder.decode(paramKeyValue[i], "UTF8");
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
                }
                if (paramKeyValue.length == 2) {
                    paramsMap.put(paramKeyValue[0], paramKeyValue[1]);
                } else if (paramKeyValue.length == 1) {
                    paramsMap.put(paramKeyValue[0], "");
                }
            }

            private String getCmdFromUrl(String url, String pattern) {
                String command;
                int i = url.indexOf("?");
                if (i == -1) {
                    command = url.substring(pattern.length());
                } else {
                    command = url.substring(pattern.length(), i);
                }
                return command;
            }

            // Runs for each resource request on a background thread, and returning null lets the
            // WebView load the resource normally. The decoded url selects the command, while
            // parameters come from rawUrl so that encoded separators survive until addParam
            // decodes them.
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String rawUrl = url;
                try {
                    url = URLDecoder.decode(url, "UTF8");
                } catch (UnsupportedEncodingException e){
                    Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
                }

                WebResourceResponse response = null;
                // When the current page is not an asset page, a webviewext request gets no
                // interception and goes through the WebView's normal loading.
                if (url.startsWith("http://webviewext/") && isAssetPage()) {
                    String cmd = getCmdFromUrl(url, "http://webviewext/");
                    Map<String, String> params = getParams(rawUrl);
                    String resp = "";
                    // saveparam and savepersistparam store every query pair, readparam and
                    // readpersistparam read the id parameter, and getapplist uses the filter
                    // parameter; unknown commands still get an empty response.
                    if ("saveparam".equals(cmd)) {
                        for (String key: params.keySet()) {
                            bridge.saveParam(key, params.get(key));
                        }
                    } else if ("readparam".equals(cmd)) {
                        String key = params.get("id");
                        resp = bridge.readParam(key);
                    } else if ("close".equals(cmd)) {
                        bridge.closeView();
                    } else if ("getapplist".equals(cmd)) {
                        String regex = params.get("filter");
                        resp = bridge.getAppList(regex);
                    } else if ("readall".equals(cmd)) {
                        resp = bridge.readAll();
                    } else if ("savepersistparam".equals(cmd)) {
                        for (String key: params.keySet()) {
                            bridge.savePersistentParam(key, params.get(key));
                        }
                    } else if ("readpersistparam".equals(cmd)) {
                        String key = params.get("id");
                        resp = bridge.readPersistentParam(key);
                    }
                    // A null result, such as an unknown id, becomes an empty body, because
                    // strToResponse calls getBytes on its argument.
                    response = strToResponse(resp == null ? "" : resp);
                } else if (isAnchorFix(url, "file:///android_asset/")) {
                    String file = url.substring("file:///android_asset/".length(), url.indexOf("#"));
                    response = getFileFromAssets(file, "text/html");
                }

                return response;
            }

            private boolean isAnchorFix(String url, String prefix) {
                return url.startsWith(prefix) && url.indexOf("#") != -1;
            }

            // The charset travels in the MIME type string, and the separate encoding argument is
            // null.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private WebResourceResponse strToResponse(String resp) {
                WebResourceResponse response = null;
                try {
                    InputStream stream = new ByteArrayInputStream(resp.getBytes("UTF-8"));
                    response = new WebResourceResponse(
                            "application/json; charset=UTF-8", null, stream);
                } catch (UnsupportedEncodingException e) {
                    Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
                }
                return response;
            }

            // Returns null when the asset cannot be opened, which leaves the WebView to load the
            // URL itself.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private WebResourceResponse getFileFromAssets(String fileName, String mimeType) {
                WebResourceResponse response = null;
                try {
                    InputStream stream = getAssets().open(fileName);
                    response = new WebResourceResponse(mimeType, "UTF-8", stream);
                } catch (Exception e) {
                    Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
                }
                return response;
            }

            // Tests run in order and the first substring match wins, so the communitylib test must
            // precede the shorter community test that would also match it. The first three
            // branches ask for the launch intent of a fixed package or of this app, and get null
            // when it is not installed, so the URL then loads in the view. The last opens the URL
            // with ACTION_VIEW.
            private Intent getCustomIntentToLaunch(String url, WebView view) {
				Intent intent = null;
				if (url.contains("com.secretbuilders.hog")) {
					intent = view.getContext().getPackageManager().
							getLaunchIntentForPackage("air.com.secretbuilders.HiddenObjectGames.theHoundOfTheBaskervilles");
				} else if (url.contains("com.secretbuilders.communitylib")) {
					intent = view.getContext().getPackageManager().
							getLaunchIntentForPackage(view.getContext().getApplicationContext().getPackageName());
				} else if (url.contains("com.secretbuilders.community")) {
					intent = view.getContext().getPackageManager().
							getLaunchIntentForPackage("air.com.secretbuilders.community.communityPlatform");
				} else if (url != null && url.contains("www.studio.example/mobileInfo")) {
				    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
				return intent;
			}
		});

		String pageAssetsFile = getIntent().getStringExtra(PAGE_PROP);
		web.loadUrl("file:///android_asset/" + pageAssetsFile);
	}

	/**
	 * Unlike getParams, keeps every value of a repeated key in order: a=1&a=2&b gives a=[1,2] and
	 * b=[""]. Only text between the first and second ? is read. Any exception, such as a malformed
	 * % escape, returns null instead of a partial map.
	 */
	public static Map<String, List<String>> getQueryParams(String url) {
		try {
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			String[] urlParts = url.split("\\?");
			if (urlParts.length > 1) {
				String query = urlParts[1];
				for (String param : query.split("&")) {
					String[] pair = param.split("=");
					String key = URLDecoder.decode(pair[0], "UTF-8");
					String value = "";
					if (pair.length > 1) {
						value = URLDecoder.decode(pair[1], "UTF-8");
					}
					List<String> values = params.get(key);
					if (values == null) {
						values = new ArrayList<String>();
						params.put(key, values);
					}
					values.add(value);
				}
			}
			return params;
		} catch (Exception ex) {
			Log.e(LaunchAppContext.LOG_CAT, "Close params error", ex);
		}
		return null;
	}

	/**
	 * Pairs a name with a package name and renders them as a JSON object with keys name and pname.
	 */
	class PInfo {
		private String name;
		private String pname;

		public PInfo(String name, String pname){
			this.name = name;
			this.pname = pname;
		}

		public JSONObject toJson() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", name);
				obj.put("pname", pname);
			} catch (JSONException e) {
				Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
			}
			return obj;
		}
	}

	/**
	 * Same substring-style test as in LaunchAppContext: true when find locates a match anywhere in
	 * pckg.
	 */
	private boolean checkPackage(String pckg, Pattern pattern) {
		Matcher matcher = pattern.matcher(pckg);
		return matcher.find();
	}

    /**
     * Connects the command handler in shouldInterceptRequest to native storage and app listing
     * through the Activity context it holds; its methods run on the WebView's request thread.
     */
    public class JsBridge {

        private final Context m_context;

        public JsBridge(Context context) {
            m_context = context;
        }

        public String readPersistentParam(String key) {
            return LaunchAppContext.readPersistentParam(key, m_context);
        }

        public void savePersistentParam(String key, String value) {
            LaunchAppContext.savePersistentParam(key, value, m_context);
        }

        /**
         * Mirrors LaunchAppContext.getAppList using the enclosing activity's checkPackage; a
         * pattern that does not compile throws PatternSyntaxException here.
         */
        public String getAppList(String regex) {
            Pattern pattern = Pattern.compile(regex);
            List<ApplicationInfo> packages = m_context.getPackageManager().getInstalledApplications(
                    PackageManager.GET_META_DATA);
            JSONArray arr = new JSONArray();
            for (ApplicationInfo app : packages) {
                if (checkPackage(app.packageName, pattern)) {
                    arr.put(app.packageName);
                }
            }
            return arr.toString();
        }

        /**
         * This method and readParam and readAll share the process-wide DynamicStorage with the
         * extension's saveParam and readParam functions, so values set by the host and by the page
         * are visible to each other.
         */
        public void saveParam(String key, String value) {
            DynamicStorage.instance().put(key, value);
        }

        public String readParam(String key) {
            return DynamicStorage.instance().get(key);
        }

        public String readAll() {
            return DynamicStorage.instance().getAllParamsAsJsonStr();
        }

        /**
         * Leaves the page by starting this app's own launch intent rather than finishing this
         * activity; failures such as a missing launch intent are only logged.
         */
        public void closeView() {
            try {
                PackageManager manager = m_context.getPackageManager();
                Intent mIntent = manager.getLaunchIntentForPackage(
                        m_context.getApplicationContext().getPackageName());
                m_context.startActivity(mIntent);
            } catch (Exception e) {
                Log.e(LaunchAppContext.LOG_CAT, "LaunchAppFunction", e);
            }
        }
    }

}
