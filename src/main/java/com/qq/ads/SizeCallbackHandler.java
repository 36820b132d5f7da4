/*
 * Sends the ad's query data and size to a page-named callback. When an already loaded ad is off
 * screen, it replays the banner instead.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import java.util.regex.Pattern;

public final class SizeCallbackHandler implements UrlHandler {

	/**
	 * Accepts dotted identifier paths such as "GDTMOB.size". A name like "a();b" fails to match,
	 * so only a plain function path is spliced into the script.
	 */
	private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String callback = uri.getQueryParameter("callback");
		String query = callback + "({" + adContext.buildQueryString() + "," + "'rw':" + BannerAd.adWidth + ",'rh':"
				+ BannerAd.adHeight + "});";
		// A loaded but hidden ad replays the banner and returns before the callback check, so no
		// size data is sent in that case.
		if (adContext.isAdLoaded()) {
			if (!wv.isShown()) {
				wv.loadUrl("javascript:GBanner.playRepeat();");
				return;
			}
		}
		if (callback == null || !CALLBACK_NAME.matcher(callback).matches()) {
			return;
		}
		// Example: callback "f" with adWidth 320 and adHeight 50 loads
		// "javascript:f({<query>,'rw':320,'rh':50});".
		adContext.loadAdData("javascript:" + query);
	}
}
