package com.baidu.wangmeng.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.baidu.wangmeng.remote.util.BaseWebViewClient;
import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.Logger;
import com.baidu.wangmeng.remote.util.SafeWebView;

import org.json.JSONObject;

/**
 * The banner's web view: loads the ad page, hands its reports to the AdView and its listener, and
 * opens the landing page of a tapped ad.
 */
class AdWebView extends SafeWebView {
	static final String AD_PAGE = "http://ad-server.example/banner.html";

	private final AdView adView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Handler.Callback messageCallback;
	private boolean inited = false;

	AdWebView(Context context, String networkAddr, AdView adView) {
		super(context, true, false);
		this.adView = adView;
		addJavascriptInterface(new JsInterface(), "WangmengSdk");
		setWebViewClient(new BaseWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLandingPage(url);
				return true;
			}
		});
		String url = networkAddr;
		if (url == null) {
			url = AD_PAGE + "?appid=" + CommonUtil.encodeValue(AdManager.getAppId(context))
					+ "&adid=" + CommonUtil.encodeValue(adView.adId) + "&size=" + adView.adSize;
		}
		Logger.debug("AdWebView.load", url);
		loadUrl(url);
	}

	boolean isInited() {
		return inited;
	}

	void onDetached() {
		stopLoading();
	}

	void setMessageCallback(Handler.Callback callback) {
		this.messageCallback = callback;
	}

	void openLandingPage(String url) {
		Context context = getContext();
		Logger.debug("AdWebView.openLandingPage", url);
		if (SafeWebView.isExternalLink(url) || !CommonUtil.supportsInAppBrowser(context)) {
			CommonUtil.openLink(context, url);
			return;
		}
		try {
			JSONObject monitor = new JSONObject();
			monitor.put("appid", AdManager.getAppId(context));
			monitor.put("adid", adView.adId);
			Intent intent = new Intent();
			intent.setClassName(context, CommonUtil.IN_APP_BROWSER);
			intent.putExtra("remote_activity", AppActivity.class.getName());
			intent.putExtra("curl", url);
			intent.putExtra("monitor", monitor.toString());
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	/** Handles a report of the ad page on the main thread; what is its place in AdViewListener. */
	private void report(final int what, final Object obj) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (what == 0) {
					inited = true;
					adView.setNoAdToShow(false);
					adView.setDefaultSize();
					adView.setVisibility(VISIBLE);
				} else if (what == 3) {
					adView.setNoAdToShow(true);
				}
				if (messageCallback != null) {
					messageCallback.handleMessage(Message.obtain(null, what, obj));
				}
			}
		});
	}

	/** The bridge that the ad page's script calls, one method a report of AdViewListener. */
	class JsInterface {
		public void onAdReady() {
			report(0, adView);
		}

		public void onAdShow(String info) {
			report(1, info);
		}

		public void onAdClick(String info) {
			report(2, info);
		}

		public void onAdFailed(String reason) {
			report(3, reason);
		}

		public void onAdSwitch() {
			report(4, null);
		}
	}
}
