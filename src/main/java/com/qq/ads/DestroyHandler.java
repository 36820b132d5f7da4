/*
 * Handles the destroy message: pings the optional url parameter on a background thread, then hides
 * the ad view and clears its WebView.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.CommonUtil;

public final class DestroyHandler implements UrlHandler {
    public final void handle(Uri uri, BannerAd controller, WebView webView) {
        String destroyPingUrl = uri.getQueryParameter("url");
        if(CommonUtil.isNotEmpty(destroyPingUrl)) {
            PingThread pt = new PingThread(destroyPingUrl, (byte) 0);
            pt.start();
        }

        controller.getAdView().hide();
        controller.getAdView().clearAdWebView();
    }

}
