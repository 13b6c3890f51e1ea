/*
 * Handles two kinds of main-thread messages. A what value of 1 carries a task key in msg.obj and
 * refreshes that task's progress notification from the shared AdSdkHelper maps. A what value of 2
 * carries a file path and hands it to AdSdkHelper.installApk.
 */
package com.baidu.wangmeng.remote.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

import com.baidu.wangmeng.remote.util.Logger;

final class DownloadHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Logger.log("DownloaderManager.handler threadId:"
					+ Thread.currentThread());
			String key = (String) msg.obj;
			DownloadState ds = AdSdkHelper.tasks.get(key);
			// The size check keeps the percentage from dividing by zero. For example, 512 of 2048
			// bytes gives 512*100/2048 = 25%.
			if (ds != null && ds.size > 0) {
				// Refreshing lastTime keeps StartDownloadTask from treating this task as stale,
				// which it does after 60000 ms without an update.
				ds.lastTime = System.currentTimeMillis();
				long downloaded = ds.downloaded;
				Notification n = AdSdkHelper.notifications.get(key);
				PendingIntent contentIntent = AdSdkHelper.pendingIntents
						.get(key);
				n.setLatestEventInfo(AdSdkHelper.appContext,
						AdSdkHelper.titles.get(key),
						"正在下载   " + downloaded * 100 / ds.size + "%",
						contentIntent);
				Logger.log("DownloaderManager.handler 正在下载   " + downloaded * 100
						/ ds.size + "%");
				AdSdkHelper.notificationManager.notify(
						AdSdkHelper.notificationIds.get(key), n);
				AdSdkHelper.updateProgress(ds.downloaded, ds, key);
			}
		} else if (msg.what == 2) {
			AdSdkHelper.installApk((String) msg.obj);
		}
	}
}
