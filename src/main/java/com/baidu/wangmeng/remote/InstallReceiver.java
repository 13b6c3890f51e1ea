/*
 * Launches newly installed apps whose package names were registered beforehand. getInstance
 * creates one shared receiver and registers it on the application context for package-added
 * broadcasts. addPackMap records a name; when that package arrives, onReceive waits briefly,
 * starts its launch activity and removes the name, so each registration fires once.
 */
package com.baidu.wangmeng.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.baidu.wangmeng.remote.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class InstallReceiver extends BroadcastReceiver {

	public static InstallReceiver installReceiver = null;
	/**
	 * 记录需要接收到安装广播的应用
	 */
	public static Set<String> regSet = new HashSet<String>();
	private static Context appContext;

	private static void registerReceiver() {
		Logger.debug("InstallReceiver", "registerReceiver");
		// 注册广播
		IntentFilter filter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		filter.addDataScheme("package");
		appContext.registerReceiver(installReceiver, filter);
	}

	/**
	 * The first call fixes the application context and registers the receiver; later calls return
	 * the same receiver whatever Context they pass.
	 */
	public static InstallReceiver getInstance(Context context) {
		if (installReceiver == null) {
			installReceiver = new InstallReceiver();
			appContext = context.getApplicationContext();
			registerReceiver();
		}
		return installReceiver;
	}

	public synchronized boolean addPackMap(String packName) {
		Logger.debug("InstallReceiver", "addPackMap:packName is:", packName);
		regSet.add(packName);
		return true;
	}

	// 判断要安装的应用包名是否在需要接收事件的范围内
	protected synchronized boolean inPackMap(String packName) {
		return regSet.contains(packName);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packageName = intent.getDataString();
			Logger.debug("InstallReceiver", "---------------" + packageName);
			// The data string has the form package:<name>, so stripping the scheme leaves the bare
			// name to match against regSet.
			String packName = packageName.replace("package:", "");
			if (this.inPackMap(packName)) {
				try {
					// Waits 600 ms before asking for the launch intent; a package with no launcher
					// activity yields null, and the resulting exception is only logged before the
					// name is removed.
					Thread.sleep(600);
					PackageManager packageManager = context.getPackageManager();
					Intent launchIntent = packageManager
							.getLaunchIntentForPackage(packName);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launchIntent);
				} catch (Exception e) {
					Logger.debug("InstallReceiver", e);
				}
				// 移除当前已注册安装的应用包名信息
				this.removePackMap(packName);
			} else {
				Logger.debug("InstallReceiver", "Not Registed");
			}
		}
	}

	protected synchronized boolean removePackMap(String packName) {
		Logger.debug("InstallReceiver", "removePackMap:packName is:", packName);
		regSet.remove(packName);
		return true;
	}

}
