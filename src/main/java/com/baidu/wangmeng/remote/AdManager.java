package com.baidu.wangmeng.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.ImageSize;
import com.baidu.wangmeng.remote.util.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AdManager {
	public static final String APPID_FIELD = "Wangmeng_APP_ID";
	public static final String DEBUG_TOKEN = "Wangmeng_DEBUG_TOKEN";

	private static DexClassLoader patchClassLoader;
	private static long patchFileModified = -1;

	static private final SimpleDateFormat logDateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	private static String appId;
	private static String apkChecksum;
	private static String debugToken;

	static int checkCount = 0;

	static String getPhoneModel() {
		return android.os.Build.MODEL;
	}

	static String getSubscriberId(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSubscriberId();
	}

	private static String getMetaData(Context context, String name) {
		String ret = "error";

		try {
			String pkgName = context.getPackageName();
			// Ask for the metadata
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			// Outcomes: if the lookup throws before this assignment (for example when there is no
			// meta-data bundle), "error" is returned; a missing key gives the string "null"; a
			// blank value is logged as a warning but still returned as blank.
			ret = "" + info.metaData.get(name);
			if (ret.trim().equals(""))
				throw new Exception();
		} catch (Exception e) {
			Logger.warn(
					String.format(
							"Could not read %s meta-data from AndroidManifest.xml",
							name), e);
		}
		Logger.debug(String.format("getMetaData{%s: %s}", name, ret));
		return ret;
	}

	static String getSimSerialNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimSerialNumber();
	}

	public static final int CAN_SEND_EMAIL = 0;
	public static final int CAN_SEND_SMS = 1;
	public static final int CAN_SHOW_MAP = 2;
	public static final int CAN_SHOW_DL = 3;
	public static final int CAN_SEND_CALENDER = 4;

	// 检查sdk运行的基本条件
	public static void checkPermissions(Context context) {
		CommonUtil.checkPermission(context, "android.permission.INTERNET");
		CommonUtil.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
		// 如果没有适量，将获取不到手机的基本信息
		CommonUtil.checkPermission(context, "android.permission.READ_PHONE_STATE");
		CommonUtil.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
	}

	public static void checkSdk(Context context) {
		// Runs once per process: after the first pass checkCount is no longer 0.
		if (checkCount == 0) {

			boolean isIdDebug = false;
			String appId = AdManager.getAppId(context);
			if ("debug".equals(appId)) {
				isIdDebug = true;
			}

			Logger.debug("isIdDebug:" + appId);
			if (isIdDebug) {
				Logger.warn("您现在是debug模式，在测试完毕正式发布时，务必替换成正确的APPID!");
			}

			checkCount++;
		}
	}

	public static String getActiveType(final Context context) {
		String ret = "none";
		try {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
			// Returns "none" unless a network is connected or connecting. If an exception is
			// caught later, ret holds "none" or "unknown" depending on how far it got.
			if (null == mNetwork || !mNetwork.isConnectedOrConnecting())
				return "none";

			Logger.debug("WangmengSdk.getActiveType", mNetwork.getType(),
					mNetwork.isConnected(), mNetwork.isConnectedOrConnecting());
			if (mNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				ret = "wifi";
				return ret;
			}
			// Non-wifi networks report their lowercased subtype name, or "unknown" when there is
			// none.
			ret = "unknown";
			// TYPE_MOBILE
			if (mNetwork.getSubtypeName() != null) {
				ret = mNetwork.getSubtypeName().toLowerCase();
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		return ret;
	}

	public static String getAppId(Context context) {
		// The first result is cached for the life of the process, including "error" or "null".
		// Calling setAppId before the first call skips the manifest lookup.
		if (null == appId) {
			appId = getMetaData(context, APPID_FIELD);
		}
		return appId;
	}

	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}

	// 获取当前应用的SD信息
	public static String getAppSDC() {
		String re = "0,0";
		// Returns "total,available" from CommonUtil, or "0,0" when external storage is not
		// mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			re = CommonUtil.getSdcardTotalSize() + "," + CommonUtil.getSdcardAvailableSize();
		}
		return re;
	}

	public static int getAppVersion(Context context) {
		// 0 when the package cannot be found.
		int ret = 0;

		try {
			String pkgName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_CONFIGURATIONS);
			ret = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug(e);
		}
		return ret;
	}

	public static String getCS(Context context) {
		// Computed once per process. The checksum covers entry names and uncompressed sizes in the
		// archive's entry order, not file contents; an entry "a.dex" of 1000 bytes adds
		// "a.dex_1000__". If opening fails, whatever was collected so far is checksummed and
		// cached.
		if (null == apkChecksum) {

			StringBuilder builder = new StringBuilder();

			try {
				ApplicationInfo info = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				JarFile f = new JarFile(info.sourceDir);

				Enumeration<JarEntry> entries = f.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					builder.append(String.format("%s_%d__", entry.getName(),
							entry.getSize()));
				}
				f.close();

			} catch (Exception e) {
				Logger.debug("AdManager.getCS", e);
			}

			apkChecksum = CommonUtil.checksum(builder.toString());
		}
		return apkChecksum;
	}

	public static List<String[]> getCell(Context context) {

		List<String[]> cellList = new ArrayList<String[]>();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			CellLocation cl = tm.getCellLocation();

			Logger.debug("getLocation cell:", "" + cl);

			if (null != cl) {
				String[] c = new String[3];

				// At most one entry is returned: {cid, lac, third field}. GSM always sets the
				// third field to "0".
				if (cl instanceof GsmCellLocation) {
					GsmCellLocation gcl = (GsmCellLocation) cl;
					c[0] = "" + gcl.getCid();
					c[1] = "" + gcl.getLac();
					c[2] = "0";
				} else {
					// Non-GSM locations are parsed from toString(): brackets are stripped, the
					// text is split on commas, and fields 0, 3 and 4 are taken. Any parse
					// exception leaves the list empty.
					String cellString = cl.toString();
					cellString = cellString.replace("[", "");
					cellString = cellString.replace("]", "");
					String[] cellInfo = cellString.split(",");
					c[0] = cellInfo[0];
					c[1] = cellInfo[3];
					c[2] = cellInfo[4];
				}
				cellList.add(c);
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		return cellList;
	}

	public static String getDebugToken(Context context) {
		if (null == debugToken) {
			debugToken = getMetaData(context, DEBUG_TOKEN);
		}
		return debugToken;
	}

	public static String getDeviceId(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public static String getDeviceSoftwareVersion(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceSoftwareVersion();
	}

	public static double[] getGPS(Context context) {
		double content[] = null;
		// Only fine-location permission is checked. The result is null without it or without a
		// last GPS fix.
		if (CommonUtil.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			try {
				LocationManager manager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location lastloc = manager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// 在这里lastloc即可能是null，也有可能是上次保存的位置，取决于固件的实现，这里无法进行判断
				if (lastloc != null) {
					content = new double[3];
					// Layout is {fix time in ms as a double, longitude, latitude}: longitude comes
					// before latitude.
					content[0] = lastloc.getTime(); // 位置信息的经过时间
					content[1] = lastloc.getLongitude(); // 经度
					content[2] = lastloc.getLatitude(); // 纬度
				}
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return content;
	}

	public static Object getIsTablet(Context context) {
		// An unparsable SDK string keeps 3, which skips the check and reports false.
		int currentapiVersion = 3;
		try {
			currentapiVersion = Integer.parseInt(getPhoneOSBuildVersionSdk()); // 获取版本号
		} catch (Exception e) {
			Logger.debug(e);
		}

		Boolean isTablet = false;
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration config = context.getResources().getConfiguration();

			try {
				Method isLayoutSizeAtLeast;
				// Looked up by reflection because the method exists only from API 11. The Boolean
				// is returned boxed as Object.
				isLayoutSizeAtLeast = config.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				isTablet = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return isTablet;
	}

	public static String getLogStamp() {
		// Fourteen digits, year down to seconds, in the default time zone.
		return logDateFormat.format(new Date(System.currentTimeMillis()));
	}

	static public String getManufacture() {
		return "";
	}

	public static DisplayMetrics getMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static String getNetType(Context context) {
		String returnString = "";
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int native_type = mTelephonyManager.getNetworkType();
		// The result is "<extraInfo>_<networkType>"; with type 3 and no available network it is
		// "_3". Mobile is preferred over wifi when both are available, and a null extraInfo gives
		// the prefix "null".
		returnString += "_" + native_type;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mWifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mMobile != null) && mMobile.isAvailable()) {
			returnString = mMobile.getExtraInfo() + returnString;
		} else if ((mWifi != null) && mWifi.isAvailable()) {
			returnString = mWifi.getExtraInfo() + returnString;
		}
		return returnString;
	}

	public static int getNetworkClass(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = mTelephonyManager.getNetworkType();
		// Maps the radio type to a generation: 2, 3 or 4. Any other type, including unknown, gives
		// 0.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN: // api<8 : replace by 11
			return 2;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B: // api<9 : replace by 12
		case TelephonyManager.NETWORK_TYPE_EHRPD: // api<11 : replace by 14
		case TelephonyManager.NETWORK_TYPE_HSPAP: // api<13 : replace by 15
			return 3;
		case TelephonyManager.NETWORK_TYPE_LTE: // api<11 : replace by 13
			return 4;
		}
		return 0;
	}

	public static String getNetworkCountryIso(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkCountryIso();
	}

	public static String getNetworkOperator(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperator();
	}

	public static String getNetworkOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	public static int getNetworkTypeName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkType();
	}

	static public DexClassLoader getPatchClassLoader(Context context) {
		File f = new File(context.getFilesDir().getAbsolutePath()
				+ "/__pasys.apk");

		// The loader is rebuilt only when the file's modification time is newer than the one last
		// seen, so the initial -1 lets any existing file load on the first call. The timestamp is
		// stored before construction, so if construction throws, that same file is not retried
		// until it changes again, and the previous loader (or null) is returned.
		if (f.exists() && f.lastModified() > patchFileModified) {
			try {
				patchFileModified = f.lastModified();

				// Optimized output goes into the same files directory, there is no native library
				// path, and the parent is the system class loader rather than this app's loader.
				patchClassLoader = new DexClassLoader(f.getAbsolutePath(),
						context.getFilesDir().getAbsolutePath(), null,
						ClassLoader.getSystemClassLoader());
				Logger.debug("getPatchClassLoader loaded", patchClassLoader, f);
			} catch (Exception e) {
				Logger.debug(e);
			}
		}

		// Null until a patch file has existed and loaded at least once.
		return patchClassLoader;
	}

	public static String getPhoneOSBoard() {
		return android.os.Build.BOARD;
	}

	public static String getPhoneOSBrand() {
		return android.os.Build.BRAND;
	}

	public static String getPhoneOSBuildVersionRelease() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getPhoneOSBuildVersionSdk() {
		return android.os.Build.VERSION.SDK;
	}

	public static String getPhoneOSHost() {
		return android.os.Build.HOST;
	}

	public static String getPhoneOSId() {
		return android.os.Build.ID;
	}

	public static String getPhoneOSProduct() {
		return android.os.Build.PRODUCT;
	}

	public static ImageSize getScreenSize(Context context) {
		int width = 0, height = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			// On failure, a fresh DisplayMetrics is used, so the size comes back as 0 by 0.
			metrics = getMetrics(context);
		} catch (Exception e) {
			Logger.debug("getScreenSize", e);
		}
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		return new ImageSize(width, height);
	}

	/***
	 * 取得周边无线的信息
	 */
	public static List<String[]> getWIFI(Context context) {
		List<String[]> re = new ArrayList<String[]>();
		String[] re_info;
		try {
			if (CommonUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					List<ScanResult> list = wifiManager.getScanResults();
					// getScanResults' list is sorted in place, and the first five entries in
					// WifiLevelComparator order are kept.
					Collections.sort(list, new WifiLevelComparator());
					for (int i = 0; (i < list.size()) && (i < 5); i++) {
						ScanResult result = list.get(i);
						re_info = new String[2];
						// "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; a level of -65 becomes "65".
						re_info[0] = result.BSSID.replace(":", "");
						re_info[0] = re_info[0].toLowerCase();
						re_info[1] = "" + Math.abs(result.level);
						re.add(re_info);
					}
				}
			} else {
				return re;
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		return re;
	}

	static public float getWindowDensity(Context context) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;

	}

	static public int getWindowHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	static public int getWindowWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * 查看某功能是否需要或可以进行，以方便提供相关功能的开发
	 */
	public static boolean hasSupportedApps(Context context, int what) {
		boolean ret = false;
		Intent intent = null;

		switch (what) {

		case CAN_SEND_EMAIL:
			intent = new Intent(Intent.ACTION_SENDTO);
			// Uri.parse中要加前缀“mailto：”
			intent.setData(Uri.parse("mailto:"
					+ 12345678
					+ "@"
					+ "mail.example"));
			break;
		case CAN_SEND_SMS:
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("sms:" + 12345678));
			break;
		// Map and download support depend only on permissions; no intent is resolved.
		case CAN_SHOW_MAP:
			if (CommonUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")
					&& CommonUtil.hasPermission(context,
							"android.permission.CHANGE_WIFI_STATE")) {
				ret = true;
			}
			return ret;
		case CAN_SHOW_DL:
			if (CommonUtil.hasPermission(context,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				ret = true;
			}
			return ret;

		case CAN_SEND_CALENDER:
			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			break;
		// An unknown code returns false.
		default:
			return ret;
		}

		List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.GET_RESOLVED_FILTER);
		// Supported only when some activity resolves and the first match is not the system
		// fallback package.
		if (resolveInfo != null && resolveInfo.size() > 0) {
			if (!resolveInfo.get(0).activityInfo.packageName
					.equals("com.android.fallback")) {
				ret = true;
			}
		}
		return ret;
	}

	static public void installApp(Context context, String pkgName, File f,
			boolean canTrack) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(android.net.Uri.fromFile(f),
					"application/vnd.android.package-archive");
			context.startActivity(i);

			// Tracking is registered only after startActivity returns; if it throws, nothing is
			// tracked.
			if (canTrack && null != pkgName) {
				InstallReceiver.getInstance(context).addPackMap(pkgName);
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	public static boolean isInTestMode(Context context) {
		return ("debug".equals(getAppId(context)));
	}

	static public boolean isInstalled(Context context, String pkgName) {
		boolean isAppInstalled = false;
		try {
			// Only NameNotFoundException is caught, and it yields false. The packageName check
			// also requires an exact match.
			ApplicationInfo aInfo = context.getPackageManager()
					.getApplicationInfo(pkgName, 0);
			if (aInfo != null && pkgName.equals(aInfo.packageName)) {
				isAppInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException exception) {
			Logger.debug(exception);
		}
		return isAppInstalled;
	}

	public static boolean isWifiEnabled(final Context context) {
		boolean ne = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfo = new NetworkInfo[] { cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI) };

			for (NetworkInfo info : networkInfo) {
				if (info != null && info.isAvailable()) {
					ne = true;
					break;
				}
			}
			Logger.debug("VideoManager.isWifiEnabled" + ne);
		} catch (Exception e) {
			Logger.debug("isWifiEnabled", e);
		}

		return ne;
	}

	public static boolean networkAvailable(final Context context) {
		boolean ne = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfo = new NetworkInfo[] {
					cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE),
					cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), };

			// "Available" means isAvailable(), not connected. Either mobile or wifi is enough.
			for (NetworkInfo info : networkInfo) {
				if (info != null && info.isAvailable()) {
					ne = true;
					break;
				}
			}
			Logger.debug("AdManager", "networkAvailable: " + ne);
		} catch (Exception e) {
			Logger.debug("networkAvailable", e);
		}

		return ne;
	}

	/***
	 * 传递一个参数packageName,尝试打开这个应用程序
	 */
	static public void openApp(Context context, String pkgName) {
		try {
			PackageManager pm = context.getPackageManager();
			// Null for packages without a launch activity; the resulting exception is caught and
			// nothing opens.
			Intent promptIntent = pm.getLaunchIntentForPackage(pkgName);
			promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(promptIntent);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static boolean verticalScreen(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// A square screen counts as not vertical.
		if (metrics.heightPixels > metrics.widthPixels)
			return true;
		else
			return false;
	}

}
