/*
 * Callbacks reporting an ad view's readiness, display, clicks, failures and switches.
 */
package com.baidu.wangmeng.remote;

public interface AdViewListener {
	public void onAdReady(AdView adView);

	public void onAdShow(String info);

	public void onAdClick(String info);

	public void onAdFailed(String reason);

	public void onAdSwitch();
}
