/*
 * Loads the message's url parameter into the ad WebView and records the time as
 * AdTimePoints.loadUrlTime, which sendSpeedReport measures against fetchAdTime.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.AdTimePoints;

public final class LoadUrlHandler implements UrlHandler {
    public final void handle(Uri uri, BannerAd controller, WebView webView) {
        String url = uri.getQueryParameter("url");
        AdTimePoints.loadUrlTime = System.currentTimeMillis();
        webView.loadUrl(url);
    }
}
