/*
 * Tests the landing page: the host com.baidu.wangmeng.AppActivity is started with remote_activity
 * naming the remote AppActivity and the page URL in curl, and its content root holds the WebView
 * at child 0 and, unless disabled, a close ImageView at child 1. open() builds that activity and
 * captures the bridge the page registers as "WangmengSdk", through which tests drive load
 * progress, actions, geolocation and back handling. Other tests cover link routing, keys and menu,
 * signed monitor logs sent through a proxy, install checks and static link and position rules.
 * tearDown clears the proxy properties and proxy class loader some tests set, so they cannot leak
 * into later tests.
 */
package com.baidu.wangmeng.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.location.LocationClient;
import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.SafeWebView;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
	Application app;
	ActivityController<com.baidu.wangmeng.AppActivity> controller;
	com.baidu.wangmeng.AppActivity host;
	ViewGroup root;
	WebView page;
	AppActivity.JsInterface bridge;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE",
				"android.permission.CHANGE_WIFI_STATE");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AdView.setProxyLoader(null);
	}

	/** Starts the landing page as the host does. */
	void open(String curl, String extra, Object value) {
		Intent intent = new Intent(app, com.baidu.wangmeng.AppActivity.class)
				.putExtra("remote_activity", AppActivity.class.getName()).putExtra("curl", curl);
		if (value instanceof Boolean) {
			intent.putExtra(extra, (Boolean) value);
		} else if (value != null) {
			intent.putExtra(extra, value.toString());
		}
		controller = Robolectric.buildActivity(com.baidu.wangmeng.AppActivity.class, intent).setup();
		host = controller.get();
		root = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		page = (WebView) root.getChildAt(0);
		bridge = (AppActivity.JsInterface) shadowOf(page).getJavascriptInterface("WangmengSdk");
	}

	@Test
	public void pageLoadsWithProgressAndCloseButton() {
		open("http://landing.example/page", null, null);
		assertEquals("http://landing.example/page", shadowOf(page).getLastLoadedUrl());
		// The progress dialog stays up until the page calls onLoaded, which is acted on through
		// the main looper.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		bridge.onLoaded();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		((ImageView) root.getChildAt(1)).performClick();
		assertTrue(host.isFinishing());

		// close=false leaves the root with the WebView only, with no close button.
		open("http://landing.example/page", "close", false);
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void externalLinksOpenThroughIntentsAndFinish() {
		open("tel:10086", null, null);
		// A tel: link is handed to the system and the page finishes itself.
		assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(host.isFinishing());
		open("http://media.example/clip.mp4?from=ad", null, null);
		assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());
		open("http://media.example/song.mp3", null, null);
		assertEquals("audio/*", shadowOf(app).getNextStartedActivity().getType());
	}

	@Test
	public void keysAndMenuReloadGoBackAndExit() {
		open("http://landing.example/page", null, null);
		host.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
		shadowOf(host).clickMenuItem(0);
		// The R key and menu item 0 both reload, giving two reloads.
		assertEquals(2, shadowOf(page).getReloadInvocations());
		shadowOf(page).setCanGoBack(true);
		host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With history available, Back goes back in the WebView and leaves the activity running;
		// menu item 2 exits.
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(host.isFinishing());
		shadowOf(host).clickMenuItem(2);
		assertTrue(host.isFinishing());
	}

	@Test
	public void bridgeActionsOpenLinksTheInAppBrowserAndDownloads() throws Exception {
		open("http://landing.example/page", null, null);
		// act 3 hands the URL to the system; act 0 opens the in-app browser with the URL in curl;
		// act 1 starts a download for package com.game and shows the start toast, whose text ends
		// in a space.
		bridge.setActionUrl("{\"act\":3,\"url\":\"tel:10086\",\"inapp\":true}", "");
		assertEquals("tel:10086", shadowOf(app).getNextStartedActivity().getDataString());

		bridge.setActionUrl("{\"act\":0,\"url\":\"http://lp.example/next\",\"inapp\":true,\"close\":true}", "");
		Intent inApp = shadowOf(app).getNextStartedActivity();
		assertEquals(CommonUtil.IN_APP_BROWSER, inApp.getComponent().getClassName());
		assertEquals("http://lp.example/next", inApp.getStringExtra("curl"));

		bridge.setActionUrl("{\"act\":1,\"url\":\"http://dl.example/game.apk\",\"inapp\":true,\"pk\":\"com.game\"}", "ctx");
		ShadowLooper.idleMainLooper();
		assertEquals("开始下载 ", ShadowToast.getTextOfLatestToast());

		bridge.backPressed();
		assertTrue(host.isFinishing());
	}

	Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(30);
		return location;
	}

	@Test
	public void positionIsFiredToThePageOnceAndWhileWatched() throws Exception {
		// Position requests go through LocationClient loaded from this class loader, while the
		// test feeds fixes through the shadow LocationManager.
		AdView.setProxyLoader(LocationClient.class.getClassLoader());
		open("http://landing.example/page", null, null);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(at(39.9, 116.4));
		bridge.getCurrentPosition("got", "failed", "{}");
		ShadowLooper.idleMainLooper();
		// Waits real time for the one-shot request to answer, then idles again so its result
		// reaches the page.
		Thread.sleep(2300);
		ShadowLooper.idleMainLooper();
		String fired = shadowOf(page).getLastLoadedUrl();
		assertTrue(fired, fired.startsWith("javascript:(function(){window.natFireEvent('got'"));
		// Events are fired by loading a javascript: URL that calls natFireEvent with the callback
		// name and the position as an escaped JSON string, hence the backslashes.
		assertTrue(fired, fired.contains("\\\"latitude\\\":39.9"));

		bridge.watchPosition("moved", "failed", "{}");
		ShadowLooper.idleMainLooper();
		shadowOf(manager).simulateLocation(at(31.2, 121.5));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("natFireEvent('moved'"));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("\\\"longitude\\\":121.5"));
		bridge.clearWatch();
		ShadowLooper.idleMainLooper();
		String last = shadowOf(page).getLastLoadedUrl();
		shadowOf(manager).simulateLocation(at(22.5, 114.1));
		ShadowLooper.idleMainLooper();
		// After clearWatch a new fix must not fire anything, so the last loaded URL stays the
		// same.
		assertEquals(last, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void monitorSendsSignedPageStartFinishAndClose() throws Exception {
		LocalServer monitor = new LocalServer(new byte[0]);
		// url("") ends in ":port", so stripping everything up to the last colon leaves the port
		// number.
		String port = monitor.url("").replaceAll(".*:", "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With the HTTP proxy pointed at the local server, monitor requests reach it with the
		// absolute URL in the request line.
		System.setProperty("http.proxyPort", port);
		try {
			open("http://landing.example/page", "monitor", "{\"appid\":\"app1\",\"adid\":\"ad 1\"}");
			shadowOf(page).getWebViewClient().onPageStarted(page, "http://landing.example/page", null);
			shadowOf(page).getWebViewClient().onPageFinished(page, "http://landing.example/page");
			// Destroying the activity sends the close log, the third request.
			controller.pause().stop().destroy();
			for (int i = 0; i < 100 && monitor.requests.size() < 3; i++) {
				Thread.sleep(50);
			}
			assertEquals(3, monitor.requests.size());
			for (int i = 0; i < 3; i++) {
				String request = monitor.requests.get(i);
				// Logs are sent in order as type 37 (page start), 38 (page finish) and 39 (close),
				// each with order 0, 1 and 2.
				assertTrue(request, request.startsWith("GET http://monitor-logs.example/dz.zb?type=" + (37 + i) + "&"));
				Map<String, String> params = new TreeMap<String, String>();
				for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
					// Splits on the first "=" only, so a value that itself contains "=" stays
					// whole.
					params.put(pair.split("=")[0], pair.split("=", 2)[1]);
				}
				assertEquals("app1", params.get("appid"));
				// The space in the adid is form-encoded as "+".
				assertEquals("ad+1", params.get("adid"));
				assertEquals("" + i, params.get("order"));
				StringBuilder signed = new StringBuilder();
				for (String key : new String[] { "adid", "appid", "obj", "order", "ts" }) {
					signed.append(params.get(key)).append(",");
				}
				// The sign input is the values of adid, appid, obj, order and ts, each followed by
				// a comma, then "mobads,"; e.g. "ad+1,app1,<obj>,0,<ts>,mobads," for the first
				// log.
				assertEquals(CommonUtil.computeSign(signed + "mobads,"), params.get("vd"));
			}
		} finally {
			monitor.stop();
		}
	}

	@Test
	public void checkApkInstalledByPackageNameAndByArchive() {
		open("http://landing.example/page", null, null);
		AppActivity remote = new AppActivity(host);
		// With true the argument is a package name, so the app's own package counts as installed
		// and com.absent does not; with false it is a path to an archive file.
		assertTrue(remote.checkApkInstalled(app, app.getPackageName(), true));
		assertFalse(remote.checkApkInstalled(app, "com.absent", true));
		assertTrue(remote.checkApkInstalled(app, "target/resources.ap_", false));
	}

	@Test
	public void linkRulesActionCodesAndPositionJson() throws Exception {
		assertTrue(SafeWebView.isExternalLink("market://details?id=com.game"));
		assertTrue(SafeWebView.isExternalLink("mailto:ad@mail.example"));
		// An https page is not external even when its query mentions an .mp3 file; the audio check
		// accepts the upper-case ".AMR" ending.
		assertFalse(SafeWebView.isExternalLink("https://landing.example/page.html?file=a.mp3"));
		assertTrue(SafeWebView.isAudioUrl("http://media.example/a.AMR"));
		// "mp4" as a path segment, with no file extension, does not make a video URL.
		assertFalse(SafeWebView.isVideoUrl("http://media.example/mp4/page"));
		assertEquals(ClickAction.DL, ClickAction.fromCode(1));
		assertEquals(ClickAction.SMS, ClickAction.fromCode(4));
		// An unknown code such as 99 falls back to LANDING_PAGE.
		assertEquals(ClickAction.LANDING_PAGE, ClickAction.fromCode(99));

		open("http://landing.example/page", null, null);
		JSONObject coords = bridge.genGeoPosition(
				"{\"content\":{\"point\":{\"x\":116.4,\"y\":39.9},\"radius\":30}}").getJSONObject("coords");
		assertEquals(116.4, coords.getDouble("longitude"), 0);
		assertEquals(39.9, coords.getDouble("latitude"), 0);
		assertEquals(30, coords.getDouble("accuracy"), 0);
	}
}
