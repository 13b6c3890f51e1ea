package com.baidu.wangmeng.remote.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's WebView, with JavaScript on. The banner shows it on a transparent background, the
 * landing page with zoom support.
 */
public class SafeWebView extends WebView {
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg",
			"m4a", "aac", "amr", "wma", "mid", "flac");
	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "avi",
			"mkv", "mov", "wmv", "flv", "rmvb", "webm", "m4v");

	public SafeWebView(Context context, boolean transparentBackground, boolean zoomSupport) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(zoomSupport);
		settings.setBuiltInZoomControls(zoomSupport);
		if (transparentBackground) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * True for a scheme other than http or https (tel:, sms:, mailto:, market: ...), and for an
	 * audio or a video url.
	 */
	public static boolean isExternalLink(String url) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return true;
		}
		return isAudioUrl(url) || isVideoUrl(url);
	}

	public static boolean isAudioUrl(String url) {
		return AUDIO_EXTENSIONS.contains(extensionOf(url));
	}

	public static boolean isVideoUrl(String url) {
		return VIDEO_EXTENSIONS.contains(extensionOf(url));
	}

	/** The lower-case extension of the url's path, its query left out. */
	private static String extensionOf(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(dot + 1).toLowerCase();
	}
}
