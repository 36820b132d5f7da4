/*
 * Opens AdActivity with the page's "url" value as the "url" extra. The ad view's context is used
 * both to build and to launch the intent.
 */
package com.qq.ads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public final class OpenAdActivityHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String url = uri.getQueryParameter("url");
		Intent intent = new Intent(adContext.getAdView().getContext(), AdActivity.class);
		intent.putExtra("url", url);
		adContext.getAdView().getContext().startActivity(intent);
	}
}
