/*
 * Writes the page's info query parameter to the Android info log under the label "adwebview log:".
 * LogUtil does this only when logLevel is above 0.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

/**
 * 日志打印类
 * 
 */
public final class LogHandler implements UriHandler {

    /**
     * 处理日志打印
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        String info = uri.getQueryParameter("info");
        LogUtil.logInfo("adwebview log:", info);
    }
}
