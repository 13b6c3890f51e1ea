package com.baidu.wangmeng.remote.util;

import android.webkit.WebViewClient;

/**
 * The base of the SDK's web view clients.
 */
public class BaseWebViewClient extends WebViewClient {
}
