/*
 * Runs one start-or-resume step of an APK download while holding AdSdkHelper.lock. Depending on
 * the state it finds, it may reschedule itself through DownloadHelper.startDownload to wait for
 * Wi-Fi. It may instead ask the handler to install an already finished file, or return because a
 * recent download is still live. Otherwise it creates the task's shared state and notification,
 * probes the resume offset and file size, begins the transfer and schedules the next attempt with
 * attemptCount plus one.
 */
package com.baidu.wangmeng.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.baidu.wangmeng.remote.AdManager;
import com.baidu.wangmeng.remote.InstallReceiver;
import com.baidu.wangmeng.remote.util.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class StartDownloadTask implements Runnable {

	final Context context;

	final int type;

	final boolean installAfter;

	final String packageName;

	final String title;

	final String fileName;

	final long size;

	final String taskKey;

	final boolean silent;

	final int attemptCount;
	
	final boolean notWifiTargeted;

	StartDownloadTask(int attemptCount, boolean notWifiTargeted,
			Context context, String packageName, int type,
			String taskKey, String fileName, String title, long size,
			boolean installAfter, boolean silent) {
		this.attemptCount = attemptCount;
		this.notWifiTargeted = notWifiTargeted;
		this.context = context;
		this.packageName = packageName;
		this.type = type;
		this.taskKey = taskKey;
		this.fileName = fileName;
		this.title = title;
		this.size = size;
		this.installAfter = installAfter;
		this.silent = silent;
	}
	
	public void run() {
		// Holding the shared lock serializes these checks and the map updates with every other
		// task that takes the same lock.
		synchronized (AdSdkHelper.lock) {
			{
				Logger.log("DownloaderManager.startDownload threadid:" + Thread.currentThread()+" 次数："+attemptCount);
				Logger.log("DownloaderManager.notWifiTargeted:" + notWifiTargeted+" netType:"+AdManager.getActiveType(context));
				// A Wi-Fi-only task on another network is rescheduled with the same attemptCount,
				// so waiting does not advance the count.
				if (notWifiTargeted && !AdManager.getActiveType(context).equals("wifi")) {
					DownloadHelper.startDownload(context,
							packageName, 1, type, taskKey, fileName, title,
							size, installAfter, silent, notWifiTargeted,attemptCount);
					return;
				}
				File d = new File("/mnt/sdcard/bddownload/");
				if (!d.exists()) {
					d.mkdirs();
				}
				AdSdkHelper.appContext = context.getApplicationContext();
				// The manager is looked up once and cached for the handler and the runnables.
				if (AdSdkHelper.notificationManager == null) {
					AdSdkHelper.notificationManager = (NotificationManager) AdSdkHelper.appContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				JSONObject info = DownloadHelper.getDownloadInfo(
						AdSdkHelper.appContext, packageName);
				Logger.log("DownloaderManager jo:" + info.toString());
				// A dl of 3, with the named file present inside the download directory, is treated
				// as a finished download. The install is triggered instead of a new download,
				// whether or not the stored url matches this task key.
				if (info.optInt("dl", 0) == 3) {
					String url = info.optString("url", "");
					String path = resolveInDownloadDir(info.optString("name", ""));
					File apk = path != null ? new File(path) : null;
					if (apk != null && apk.exists()) {

						if (url.equals(taskKey)) {
							Logger.log("DownloaderManager","检测到同创意已经下载完成,提示安装");
						} else {
							Logger.log("DownloaderManager","检测到不同创意已经下载完成,提示安装");
						}
						Message m = Message.obtain();
						m.what = 2;
						m.obj = path;
						AdSdkHelper.handler.sendMessage(m);
						return;
					} else {
						Logger.log("DownloaderManager dl = 3 ，文件存在="
								+ (apk != null && apk.exists()));
					}
				}
				DownloadState ds = AdSdkHelper.tasks.get(taskKey);
				// The task counts as possibly active when its state is running or the stored info
				// names this package. If info also reports a dl of 1, state touched within the
				// last 60000 ms means a live download and the call returns. Missing or older state
				// is reset and loaded again.
				if ((ds != null && ds.isRunning())
						|| info.optString("pkg", "").equals(packageName)) {
					if (info.optInt("dl", 0) == 1) {
						long now = System.currentTimeMillis();
						if (ds == null || now - ds.lastTime > 60000) {
							Logger.log("DownloaderManager",fileName
									+ " reset & reload");
							AdSdkHelper.resetTask(taskKey);
						} else {
							Logger.log("DownloaderManager",fileName + " truly downloading...");
							return;
						}
					}
				}
				ds = AdSdkHelper.tasks.get(taskKey);
				Notification n = AdSdkHelper.notifications.get(taskKey);
				PendingIntent contentIntent = AdSdkHelper.pendingIntents
						.get(taskKey);
				// On the first run for this key, the target must resolve inside the download
				// directory. The state, notification, pending intent, a fresh notification id from
				// the counter and the task metadata are then stored under taskKey for the handler
				// to read.
				if (ds == null) {
					String target = resolveInDownloadDir(this.fileName);
					if (target == null) {
						Logger.log("DownloaderManager", "invalid file name: " + this.fileName);
						return;
					}
					ds = new DownloadState(taskKey, size,
							target,
							AdSdkHelper.executor, AdSdkHelper.appContext,
							AdSdkHelper.handler);
					AdSdkHelper.tasks.put(taskKey, ds);
					n = new Notification();
					n.icon = android.R.drawable.stat_sys_download;
					n.tickerText = title;
					AdSdkHelper.notifications.put(taskKey, n);
					Intent notificationIntent = new Intent();
					contentIntent = PendingIntent.getActivity(
							AdSdkHelper.appContext, 0, notificationIntent, 0);
					n.contentIntent = contentIntent;
					AdSdkHelper.pendingIntents.put(taskKey, contentIntent);
					AdSdkHelper.notificationIds.put(taskKey,
							AdSdkHelper.notificationIdCounter++);
					AdSdkHelper.packageNames.put(taskKey, packageName);
					AdSdkHelper.types.put(taskKey, type);
					AdSdkHelper.titles.put(taskKey, title);
					AdSdkHelper.fileNames.put(taskKey, fileName);

				}
				AdSdkHelper.handler.post(new ToastRunnable(this));
				// The probe supplies the resume offset and the server's file size; the offset
				// becomes ds.downloaded before any percentage is computed.
				Probe probe = ds.probe();
				ds.downloaded = probe.getOffset();
				long curDownloaded = ds.downloaded;
				int fileSize = probe.getFileSize();
				// With no usable size, nothing is begun or rescheduled, and the percentage below,
				// which divides by fileSize, is never reached.
				if (fileSize <= 0) {
					Logger.log("DownloaderManager.startDownload() fileSize<=0");
					Toast.makeText(AdSdkHelper.appContext, "获取文件大小异常",
							Toast.LENGTH_LONG).show();
				} else {
					ds.begin();
					Logger.log("DownloaderManager.继续下载 cnt="+(attemptCount+1)+"  "
							+ curDownloaded / 1024 / 1024 + " / " + fileSize
							/ 1024 / 1024 + "  fileSize=" + fileSize);
					// Schedules the following attempt with attemptCount plus one.
					DownloadHelper.startDownload(context,
							packageName, 1, type, taskKey, fileName, title,
							size, installAfter, silent, notWifiTargeted,attemptCount+1);
					// For example, 3 MB already on disk of a 12 MB file starts the text at
					// 3*100/12 = 25%.
					n.setLatestEventInfo(AdSdkHelper.appContext, title,
							"正在下载   " + curDownloaded * 100 / fileSize + "%",
							contentIntent);
					AdSdkHelper.handler.post(new NotifyRunnable(this));
					Logger.log("DownloaderManager testIsDownloaded:" + taskKey + " : "
							+ curDownloaded + " / " + ds.size);
					AdSdkHelper.updateProgress(ds.downloaded, ds, taskKey);

					// The package is registered with InstallReceiver only when installing
					// afterwards was requested.
					if (installAfter && packageName != null) {
						InstallReceiver.getInstance(context).addPackMap(
								packageName);
					}
				}
			}
		}
	}

	/**
	 * Returns the path of name inside the download directory, or null when canonicalizing shows it
	 * escapes, as with .. segments, or when canonicalizing fails. A null name becomes the text
	 * null.
	 */
	private static String resolveInDownloadDir(String name) {
		String child = String.valueOf(name);
		File base = new File("/mnt/sdcard/bddownload/");
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			// The trailing separator in basePath makes a sibling such as bddownload2 fail the
			// prefix test. The returned path is the non-canonical form.
			if (new File(base, child).getCanonicalPath().startsWith(basePath)) {
				return "/mnt/sdcard/bddownload/" + child;
			}
		} catch (IOException e) {
			Logger.log("DownloaderManager", "resolve path failed: " + e);
		}
		return null;
	}

}
