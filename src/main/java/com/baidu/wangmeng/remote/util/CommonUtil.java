package com.baidu.wangmeng.remote.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.baidu.wangmeng.remote.AdManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public final class CommonUtil {
	/** The host app's activity that shows the in-app browser. */
	public static final String IN_APP_BROWSER = "com.baidu.wangmeng.AppActivity";

	public static void checkPermission(Context context, String permission) {
		if (!hasPermission(context, permission)) {
			Logger.logError("Permission missing in AndroidManifest.xml:", permission);
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String checksum(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String computeSign(String value) {
		return checksum(value);
	}

	/** The file-name key of a url. */
	public static String toFileKey(String url) {
		return checksum(url);
	}

	/** A connection to the url with these time-outs in ms, 0 for none. */
	public static HttpURLConnection openConnection(Context context, String url, int connectTimeout,
			int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	public static long getSdcardTotalSize() {
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}

	public static long getSdcardAvailableSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/** The pair as one log line, type=value, both encoded. */
	public static String buildLogParams(String type, String value) {
		return encodeValue(type) + "=" + encodeValue(value);
	}

	public static void openLink(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Whether the host app declares the activity that shows the in-app browser. */
	public static boolean supportsInAppBrowser(Context context) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context, IN_APP_BROWSER), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Calls the static method of a class of the patch. The params are split on "|||"; the part
	 * "{activity}" stands for the context, every other part is passed as a String.
	 */
	public static void invokeExtra(Context context, String className, String method, String params) {
		ClassLoader loader = AdManager.getPatchClassLoader(context);
		if (loader == null) {
			Logger.log("invokeExtra: no patch for", className, method);
			return;
		}
		try {
			String[] parts = params.split("\\|\\|\\|");
			Object[] args = new Object[parts.length];
			for (int i = 0; i < parts.length; i++) {
				args[i] = "{activity}".equals(parts[i]) ? context : parts[i];
			}
			for (Method m : loader.loadClass(className).getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.invoke(null, args);
					return;
				}
			}
			Logger.log("invokeExtra: no method", className, method);
		} catch (Exception e) {
			Logger.log("invokeExtra:", className, method, e);
		}
	}
}
