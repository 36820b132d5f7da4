/*
 * Loads the url query parameter into the WebView.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 加载URL类
 * 
 */
public final class LoadUrlHandler implements UriHandler {

    /**
     * 加载URL
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        String url = uri.getQueryParameter("url");
        if (LogUtil.logLevel == 1) {
            Map<String,String> headers=new HashMap<String,String>();
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-cache");
            view.loadUrl(url, headers);
        } else {
            view.loadUrl(url);
        }
    }
}
