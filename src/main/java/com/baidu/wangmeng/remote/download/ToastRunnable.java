/*
 * Shows a short toast naming the task's title; StartDownloadTask posts this to the main handler
 * each time it reaches the download step.
 */
package com.baidu.wangmeng.remote.download;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	
	final StartDownloadTask task;

	ToastRunnable(StartDownloadTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		Toast.makeText(AdSdkHelper.appContext, "正在下载   " + task.title,
				Toast.LENGTH_SHORT).show();
	}
}
