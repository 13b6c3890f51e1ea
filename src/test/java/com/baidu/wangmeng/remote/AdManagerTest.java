package com.baidu.wangmeng.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.baidu.wangmeng.remote.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	Application app;
	PackageManager pm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		AdManager.setAppId(null);
	}

	void installLaunchable(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void appIdentityComesFromTheManifest() throws Exception {
		assertEquals("debug", AdManager.getAppId(app));
		assertTrue(AdManager.isInTestMode(app));
		assertEquals("null", AdManager.getDebugToken(app));
		AdManager.setAppId("given");
		assertEquals("given", AdManager.getAppId(app));
		assertFalse(AdManager.isInTestMode(app));
		assertEquals(1, AdManager.getAppVersion(app));
		assertEquals("com.baidu.wangmeng.example", AdManager.getAppPackage(app));

		shadowOf(app).grantPermissions("android.permission.INTERNET");
		AdManager.checkPermissions(app);
		String logged = ShadowLog.getLogsForTag("WangmengSdk").toString();
		assertTrue(logged.contains("missing in AndroidManifest.xml: android.permission.READ_PHONE_STATE"));
		assertFalse(logged.contains("missing in AndroidManifest.xml: android.permission.INTERNET"));
	}

	@Test
	public void metaDataOutcomes() throws Exception {
		PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
		own.applicationInfo.metaData.putString(AdManager.APPID_FIELD, " ");
		assertEquals(" ", AdManager.getAppId(app));
		AdManager.setAppId(null);
		own.applicationInfo.metaData = null;
		assertEquals("error", AdManager.getAppId(app));
	}

	@Test
	public void checksumCoversTheArchiveEntries() throws Exception {
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				"target/resources.ap_";
		StringBuilder entries = new StringBuilder();
		java.util.jar.JarFile jar = new java.util.jar.JarFile("target/resources.ap_");
		for (java.util.jar.JarEntry entry : java.util.Collections.list(jar.entries())) {
			entries.append(entry.getName() + "_" + entry.getSize() + "__");
		}
		jar.close();
		assertEquals(CommonUtil.checksum(entries.toString()), AdManager.getCS(app));
	}

	@Test
	public void networkTypesAndOperator() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
		mobile.setSubtype(13, "LTE");
		mobile.setExtraInfo("cmnet");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setNetworkOperatorName("Carrier");
		assertEquals("lte", AdManager.getActiveType(app));
		assertEquals("cmnet_13", AdManager.getNetType(app));
		assertTrue(AdManager.networkAvailable(app));
		assertEquals("Carrier", AdManager.getNetworkOperatorName(app));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("none", AdManager.getActiveType(app));
		assertFalse(AdManager.isWifiEnabled(app));
		assertFalse(AdManager.networkAvailable(app));
	}

	@Test
	public void networkClassMapsEachRadioType() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		int[][] cases = { { TelephonyManager.NETWORK_TYPE_EDGE, 2 }, { TelephonyManager.NETWORK_TYPE_IDEN, 2 },
				{ TelephonyManager.NETWORK_TYPE_HSPAP, 3 }, { TelephonyManager.NETWORK_TYPE_EVDO_B, 3 },
				{ TelephonyManager.NETWORK_TYPE_LTE, 4 }, { TelephonyManager.NETWORK_TYPE_UNKNOWN, 0 } };
		for (int[] c : cases) {
			shadowOf(tm).setNetworkType(c[0]);
			assertEquals("type " + c[0], c[1], AdManager.getNetworkClass(app));
		}
	}

	@Test
	public void deviceScreenStorageGpsAndCell() {
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, AdManager.getScreenSize(app).width);
		assertTrue(AdManager.verticalScreen(app));
		assertEquals(false, AdManager.getIsTablet(app));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] sdc = AdManager.getAppSDC().split(",");
		assertTrue(Long.parseLong(sdc[0]) >= Long.parseLong(sdc[1]) && Long.parseLong(sdc[1]) > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("0,0", AdManager.getAppSDC());

		assertNull(AdManager.getGPS(app));
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(1000);
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertArrayEquals(new double[] { 1000, 116.4, 39.9 }, AdManager.getGPS(app), 0);

		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 34);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		assertArrayEquals(new String[] { "34", "12", "0" }, AdManager.getCell(app).get(0));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void anXlargeScreenIsATablet() {
		assertEquals(true, AdManager.getIsTablet(app));
	}

	@Test
	public void wifiKeepsTheFiveStrongestStrongestFirst() {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		List<ScanResult> scans = new ArrayList<ScanResult>();
		int[] levels = { -80, -40, -90, -60, -50, -70 };
		for (int i = 0; i < levels.length; i++) {
			scans.add(ShadowScanResult.newInstance("ap" + i, "AA:BB:CC:DD:EE:0" + i, "", levels[i], 2412));
		}
		shadowOf(wm).setScanResults(scans);
		assertTrue(AdManager.getWIFI(app).isEmpty());
		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		List<String[]> wifi = AdManager.getWIFI(app);
		assertEquals(5, wifi.size());
		assertArrayEquals(new String[] { "aabbccddee01", "40" }, wifi.get(0));
		assertArrayEquals(new String[] { "aabbccddee00", "80" }, wifi.get(4));
	}

	@Test
	public void supportCodes() {
		assertFalse(AdManager.hasSupportedApps(app, AdManager.CAN_SEND_EMAIL));
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = "com.mail";
		shadowOf(pm).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:12345678@mail.example")), mail);
		assertTrue(AdManager.hasSupportedApps(app, AdManager.CAN_SEND_EMAIL));
		assertFalse(AdManager.hasSupportedApps(app, AdManager.CAN_SHOW_MAP));
		assertFalse(AdManager.hasSupportedApps(app, AdManager.CAN_SHOW_DL));
		shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE",
				"android.permission.CHANGE_WIFI_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
		assertTrue(AdManager.hasSupportedApps(app, AdManager.CAN_SHOW_MAP));
		assertTrue(AdManager.hasSupportedApps(app, AdManager.CAN_SHOW_DL));
		assertFalse(AdManager.hasSupportedApps(app, 99));
	}

	@Test
	public void appsAreFoundOpenedAndInstalled() {
		installLaunchable("com.game");
		assertTrue(AdManager.isInstalled(app, "com.game"));
		assertFalse(AdManager.isInstalled(app, "com.absent"));
		AdManager.openApp(app, "com.game");
		assertEquals("com.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		InstallReceiver.installReceiver = null;
		File apk = new File(app.getFilesDir(), "game.apk");
		AdManager.installApp(app, "com.tracked", apk, true);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(InstallReceiver.getInstance(app).inPackMap("com.tracked"));

		assertNull(AdManager.getPatchClassLoader(app));
	}

	@Test
	public void installReceiverOpensARegisteredPackageOnce() {
		installLaunchable("com.game");
		installLaunchable("com.other");
		InstallReceiver.installReceiver = null;
		InstallReceiver.getInstance(app).addPackMap("com.game");
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other"));
		app.sendBroadcast(added);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(added.setData(Uri.parse("package:com.game")));
		ShadowLooper.idleMainLooper();
		assertEquals("com.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		app.sendBroadcast(added);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
