/*
 * Shows the ad view again, then switches off stats through disableStats.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class ResetHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		adContext.getAdView().show();
		adContext.disableStats();
	}
}
