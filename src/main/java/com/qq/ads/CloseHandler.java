/*
 * Hides the ad view when the page asks to close; the URI and WebView are ignored.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class CloseHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		adContext.getAdView().hide();
	}
}
