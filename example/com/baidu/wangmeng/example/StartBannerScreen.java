package com.baidu.wangmeng.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the host screen on Robolectric with the code's log on standard output and
 * prints what the screen holds. Run it with mvn test -Dtest=StartBannerScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBannerScreen {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// A device grants the permissions that the manifest asks for when the app installs.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		BannerScreen screen = Robolectric.buildActivity(BannerScreen.class).setup().get();
		ShadowLooper.idleMainLooper();
		WebView banner = (WebView) screen.adView.getChildAt(0);
		System.out.println("banner visibility: "
				+ (screen.adView.getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE"));
		System.out.println("ad address loaded: " + shadowOf(banner).getLastLoadedUrl());
	}
}
