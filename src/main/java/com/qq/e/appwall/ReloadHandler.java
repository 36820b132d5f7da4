/*
 * Reloads the appwall page by casting the WebView to AppwallWebView and calling its loadContent,
 * with debug logs before and after.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

/**
 * 重新加载类
 * 
 */
public final class ReloadHandler implements UriHandler {

    /**
     * 执行加载
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        LogUtil.logDebug("reloadpage:start");
        ((AppwallWebView) view).loadContent();
        LogUtil.logDebug("reloadpage:end");
    }
}
