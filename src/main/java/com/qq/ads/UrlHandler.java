/*
 * Contract for code that acts on one ad-page URI, given the banner and its WebView.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

public interface UrlHandler {
    void handle(Uri uri, BannerAd adContext, WebView wv);
}
