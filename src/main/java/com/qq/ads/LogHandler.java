/*
 * Writes the page's "info" query value to the SDK info log; the value is null when the parameter
 * is absent.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkLogger;

public final class LogHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String info = uri.getQueryParameter("info");
		SdkLogger.logInfo("adweblog:", info);
	}
}
