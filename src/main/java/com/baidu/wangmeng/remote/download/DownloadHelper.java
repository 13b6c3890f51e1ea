package com.baidu.wangmeng.remote.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.baidu.wangmeng.remote.util.Logger;

import org.json.JSONObject;

/**
 * Runs the resumable downloader's StartDownloadTasks on a background thread with a Looper, and
 * reads back the state that the downloads record.
 */
final class DownloadHelper {
	private static Handler taskHandler;

	/** Runs a StartDownloadTask with these arguments after delay minutes. */
	static synchronized void startDownload(Context context, String packageName, int delay,
			int type, String taskKey, String fileName, String title, long size,
			boolean installAfter, boolean silent, boolean notWifiTargeted, int attemptCount) {
		if (taskHandler == null) {
			HandlerThread thread = new HandlerThread("sdk_download");
			thread.start();
			taskHandler = new Handler(thread.getLooper());
		}
		taskHandler.postDelayed(new StartDownloadTask(attemptCount, notWifiTargeted, context,
				packageName, type, taskKey, fileName, title, size, installAfter, silent),
				delay * 60000L);
	}

	/** The package's entry in the recorded download state, or an empty object. */
	static JSONObject getDownloadInfo(Context context, String packageName) {
		try {
			String pkgs = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE).getString("pkgs", "{}");
			JSONObject info = new JSONObject(pkgs).optJSONObject(packageName);
			if (info != null) {
				return info;
			}
		} catch (Exception e) {
			Logger.log("DownloadHelper.getDownloadInfo", e);
		}
		return new JSONObject();
	}
}
