/*
 * Robolectric tests for the banner AdView, driven through the JavaScript bridge object that its
 * WebView registers as "WangmengSdk", the way the ad page would call it. setUp builds a
 * BannerScreen activity, fetches the AdView registered for it and that bridge, and installs a
 * listener that appends a copy of each report to messages. Tests then call bridge callbacks or the
 * WebView client directly and check visibility, layout size, listener codes, started intents,
 * per-activity registration and XML attribute handling.
 */
package com.baidu.wangmeng.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.wangmeng.example.BannerScreen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	BannerScreen screen;
	AdView adView;
	AdWebView.JsInterface adPage;
	/**
	 * Filled in callback order by the listener set in setUp, so tests read the n-th report by
	 * index; Message.obtain(msg) keeps a copy whose what and obj stay readable after the callback
	 * returns.
	 */
	final List<Message> messages = new ArrayList<Message>();

	@Before
	public void setUp() {
		screen = Robolectric.buildActivity(BannerScreen.class).setup().get();
		adView = AdView.getInstance(screen);
		// Casting to AdWebView.JsInterface lets the tests invoke the page-side callbacks directly
		// instead of running script in the WebView.
		adPage = (AdWebView.JsInterface) shadowOf(adView.getContainer()).getJavascriptInterface("WangmengSdk");
		adView.setListener(msg -> messages.add(Message.obtain(msg)));
	}

	@Test
	public void loadsTheAdPageHiddenAndRegistered() {
		assertSame(adView, AdView.getInstance(screen));
		assertEquals(View.INVISIBLE, adView.getVisibility());
		// The load URL carries appid=debug, adid=example-banner and size=0; size 0 is the 20:3
		// entry in defaultSizeFollowsEachAdSize's ratio table.
		assertEquals(AdWebView.AD_PAGE + "?appid=debug&adid=example-banner&size=0",
				shadowOf(adView.getContainer()).getLastLoadedUrl());
	}

	@Test
	public void readyShowsTheBannerAtItsSizeAndTellsTheListener() {
		adPage.onAdReady();
		adPage.onAdShow("shown");
		// The callbacks' effects are only asserted after idling the main looper, so visibility,
		// layout and listener calls are expected to run there.
		ShadowLooper.idleMainLooper();
		assertTrue(adView.getContainer().isInited());
		assertEquals(View.VISIBLE, adView.getVisibility());
		int width = adView.getLayoutParams().width;
		// A 20:3 banner, e.g. 480 px wide gives 480 * 3 / 20 = 72 px high. Report 0 carries the
		// view itself, report 1 the text given to onAdShow.
		assertEquals(width * 3 / 20, adView.getLayoutParams().height);
		assertEquals(0, messages.get(0).what);
		assertSame(adView, messages.get(0).obj);
		assertEquals(1, messages.get(1).what);
		assertEquals("shown", messages.get(1).obj);
	}

	@Test
	public void failedRefusesVisibleAndEachReportKeepsItsPlace() {
		adPage.onAdClick("click");
		adPage.onAdFailed("no fill");
		adPage.onAdSwitch();
		ShadowLooper.idleMainLooper();
		// Once onAdFailed has run, a later request to become visible is overridden and the view
		// stays INVISIBLE.
		adView.setVisibility(View.VISIBLE);
		assertEquals(View.INVISIBLE, adView.getVisibility());
		// Codes follow call order: click is 2, failure is 3 with its reason as obj, switch is 4.
		assertEquals(2, messages.get(0).what);
		assertEquals(3, messages.get(1).what);
		assertEquals("no fill", messages.get(1).obj);
		assertEquals(4, messages.get(2).what);
	}

	@Test
	public void aTapOpensTheLandingPageInTheInAppBrowser() throws Exception {
		shadowOf(adView.getContainer()).getWebViewClient()
				.shouldOverrideUrlLoading(adView.getContainer(), "http://landing.example/page");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// An http link opens the host class com.baidu.wangmeng.AppActivity, which is told through
		// remote_activity which remote class to load, with the URL in curl and the banner's ids in
		// the monitor JSON.
		assertEquals("com.baidu.wangmeng.AppActivity", intent.getComponent().getClassName());
		assertEquals(AppActivity.class.getName(), intent.getStringExtra("remote_activity"));
		assertEquals("http://landing.example/page", intent.getStringExtra("curl"));
		JSONObject monitor = new JSONObject(intent.getStringExtra("monitor"));
		assertEquals("debug", monitor.getString("appid"));
		assertEquals("example-banner", monitor.getString("adid"));
	}

	@Test
	public void aTappedExternalLinkOpensThroughTheSystem() {
		shadowOf(adView.getContainer()).getWebViewClient()
				.shouldOverrideUrlLoading(adView.getContainer(), "tel:10086");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// A non-http scheme goes straight to the system as ACTION_VIEW with the link as data.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());
	}

	@Test
	public void removeInstanceDetachesTheBannerAndForgetsIt() {
		AdView.removeInstance(screen, adView);
		assertNull(adView.getParent());
		assertNull(AdView.getInstance(screen));
	}

	@Test
	public void aPreloadIsNeverRegistered() {
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// Null attributes, size -2 and id "preload"; building the view must not register it for
		// the other activity.
		new AdView(other, null, -2, "preload");
		assertNull(AdView.getInstance(other));
	}

	@Test
	public void xmlAttributesInTheAppNamespaceOverrideTheArguments() throws Exception {
		XmlResourceParser attrs = screen.getResources().getXml(
				screen.getResources().getIdentifier("banner", "xml", screen.getPackageName()));
		// Advances the parser to the first start tag so the attribute set refers to the banner
		// element rather than the document start.
		while (attrs.next() != XmlPullParser.START_TAG) {
		}
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		AdView fromXml = new AdView(other, attrs, AdSize.SIZE_20x3.getValue(), "from-code");
		// The XML's size (20x5) and id (from-xml) win over the 20x3 size and "from-code" id passed
		// in code.
		assertEquals(AdSize.SIZE_20x5.getValue(), fromXml.adSize);
		assertEquals("from-xml", fromXml.adId);
	}

	@Test
	public void defaultSizeFollowsEachAdSize() {
		// Width:height per AdSize, indexed by getValue(), so it assumes values 0..4 in this order.
		int[][] ratios = { { 20, 3 }, { 20, 2 }, { 20, 5 }, { 1, 1 }, { 4, 3 } };
		for (AdSize size : AdSize.values()) {
			AdView view = new AdView(screen, null, size.getValue(), "sized");
			LinearLayout holder = new LinearLayout(screen);
			// The holder gives the view 10x10 params first, so the asserts show that
			// setDefaultSize replaces both dimensions.
			holder.addView(view, new LinearLayout.LayoutParams(10, 10));
			view.setDefaultSize();
			int[] ratio = ratios[size.getValue()];
			int width = view.getLayoutParams().width;
			assertEquals(screen.getResources().getDisplayMetrics().widthPixels, width);
			// Height uses integer division of the screen width, e.g. a 4:3 size at 320 px wide
			// gives 320 * 3 / 4 = 240.
			assertEquals(size.name(), width * ratio[1] / ratio[0], view.getLayoutParams().height);
		}
	}
}
