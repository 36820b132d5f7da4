/*
 * Opens the message's url query parameter through a generic ACTION_VIEW intent and lets the system
 * pick the app; a missing or empty url does nothing.
 */
package com.qq.ads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.CommonUtil;

public final class ChooseBrowserHandler implements UrlHandler {
    public final void handle(Uri uri, BannerAd controller, WebView webView) {
        String url = uri.getQueryParameter("url");
        if (CommonUtil.isNotEmpty(url)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            controller.getContext().startActivity(intent);
        }
    }
}
