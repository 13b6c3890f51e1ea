package com.baidu.wangmeng.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.wangmeng.remote.AdManager;
import com.baidu.wangmeng.remote.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The resumable downloader's shared state, each map keyed by the task's key (its url), and its
 * entry points.
 */
public final class AdSdkHelper {
	static final Map<String, DownloadState> tasks = Collections.synchronizedMap(new HashMap<String, DownloadState>());
	static final Map<String, Notification> notifications = Collections.synchronizedMap(new HashMap<String, Notification>());
	static final Map<String, PendingIntent> pendingIntents = Collections.synchronizedMap(new HashMap<String, PendingIntent>());
	static final Map<String, Integer> notificationIds = Collections.synchronizedMap(new HashMap<String, Integer>());
	static final Map<String, String> packageNames = Collections.synchronizedMap(new HashMap<String, String>());
	static final Map<String, Integer> types = Collections.synchronizedMap(new HashMap<String, Integer>());
	static final Map<String, String> titles = Collections.synchronizedMap(new HashMap<String, String>());
	static final Map<String, String> fileNames = Collections.synchronizedMap(new HashMap<String, String>());
	static final Object lock = new Object();
	static final ExecutorService executor = Executors.newCachedThreadPool();
	static Context appContext;
	static NotificationManager notificationManager;
	static DownloadHandler handler;
	static int notificationIdCounter = 1000;

	/** Keeps the application context and, called on the main thread, makes the handler. */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		if (handler == null) {
			handler = new DownloadHandler();
		}
	}

	/** Whether a download of this package is running. */
	public static boolean isDownloading(String packageName) {
		synchronized (tasks) {
			for (DownloadState ds : tasks.values()) {
				if (ds.isRunning() && packageName != null && packageName.equals(packageNames.get(ds.key))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The running download of this url, or null. */
	public static Object findDownload(String url) {
		DownloadState ds = tasks.get(url);
		return ds != null && ds.isRunning() ? ds : null;
	}

	public static void startDownload(Context context, long contentLength, String url,
			String fileName, String title, String packageName, int adId, boolean autoOpen,
			boolean popNotif, boolean notWifiTargeted, int attemptCount) {
		init(context);
		DownloadHelper.startDownload(context, packageName, 0, adId, url, fileName, title,
				contentLength, autoOpen, !popNotif, notWifiTargeted, attemptCount);
	}

	/** Records the package's state: dl 1 while downloading, 3 once complete. */
	static synchronized void updateProgress(long downloaded, DownloadState ds, String key) {
		String packageName = packageNames.get(key);
		if (packageName == null) {
			return;
		}
		try {
			SharedPreferences pref = appContext.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject pkgs = new JSONObject(pref.getString("pkgs", "{}"));
			JSONObject pkg = pkgs.optJSONObject(packageName);
			if (pkg == null) {
				pkg = new JSONObject();
				pkgs.put(packageName, pkg);
			}
			pkg.put("dl", ds.size > 0 && downloaded >= ds.size ? 3 : 1);
			pkg.put("url", key);
			pkg.put("pkg", packageName);
			pkg.put("name", fileNames.get(key));
			pref.edit().putString("pkgs", pkgs.toString()).commit();
		} catch (Exception e) {
			Logger.log("AdSdkHelper.updateProgress", e);
		}
	}

	/** Cancels the download's notification and opens the installer for the file at path. */
	static void installApk(String path) {
		String packageName = null;
		synchronized (tasks) {
			for (DownloadState ds : tasks.values()) {
				if (ds.path.equals(path)) {
					packageName = packageNames.get(ds.key);
					Integer id = notificationIds.get(ds.key);
					if (id != null && notificationManager != null) {
						notificationManager.cancel(id);
					}
				}
			}
		}
		AdManager.installApp(appContext, packageName, new File(path), false);
	}

	/** Stops a stalled download and forgets it, so that it starts again. */
	static void resetTask(String key) {
		DownloadState ds = tasks.remove(key);
		if (ds != null) {
			ds.stop();
		}
	}
}
