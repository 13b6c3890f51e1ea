package com.baidu.wangmeng.remote;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders access points by signal level, strongest first.
 */
class WifiLevelComparator implements Comparator<ScanResult> {
	@Override
	public int compare(ScanResult a, ScanResult b) {
		return Integer.compare(b.level, a.level);
	}
}
