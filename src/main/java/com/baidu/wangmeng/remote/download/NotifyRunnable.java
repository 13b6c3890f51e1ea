/*
 * Re-posts the task's stored notification under its stored id; StartDownloadTask posts this to the
 * handler after it changes the notification text.
 */
package com.baidu.wangmeng.remote.download;

class NotifyRunnable implements Runnable{
		
		final StartDownloadTask task;
		
		NotifyRunnable(StartDownloadTask task) {
			this.task = task;
		}
		@Override
		public void run() {
			AdSdkHelper.notificationManager
				.notify(AdSdkHelper.notificationIds.get(task.taskKey),
						AdSdkHelper.notifications.get(task.taskKey));
		}	
	}
