/*
 * Sends a background request to a page-supplied URL without following redirects. When type is "1"
 * and the adshowtouser config is empty, the request is sent only if the WebView is on screen.
 * Otherwise the URL is handed to the ad as pending and nothing is sent now.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkLogger;

/**
 * 用来发送ping请求
 */
public final class PingHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String url = uri.getQueryParameter("url");
		if (null == url || "".equals(url)) {
			return;
		}
		String type = uri.getQueryParameter("type");
		// A missing type counts as "0", which always sends at once.
		if (type == null) {
			type = "0";
		}

		SdkLogger.logInfo("ping url:", url);

		String config = adContext.getConfig().getAdShowToUser();
		if (type.equals("1") && (config == null || config.equals(""))) {
			// isShown is true only when the view and all its ancestors are visible and attached.
			if (wv.isShown()) {
				new PingThread(url, (byte) 0).start();
			} else {
				adContext.setPendingUrl(url);
				return;
			}
		} else {
			new PingThread(url, (byte) 0).start();
		}
	}

}
