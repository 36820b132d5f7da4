/*
 * Passes the page's "status" value, possibly null, to the ad's listener; with no listener
 * registered the value is dropped.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class StatusHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String status = uri.getQueryParameter("status");
		if (adContext.getListener() != null) {
			adContext.getListener().onStatusNotify(status);
		}
	}
}
