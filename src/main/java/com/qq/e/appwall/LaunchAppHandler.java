/*
 * Starts the installed app named by the pkgname query parameter through its launch intent, and
 * does nothing when pkgname is empty. If the launch throws, the page is told by calling
 * GDTMOB.failOnStart().
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 启动App类
 * 
 */
public final class LaunchAppHandler implements UriHandler {

    /**
     * 启动App
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        String pkg = uri.getQueryParameter("pkgname");
        if (pkg == null || "".equals(pkg)) {
            return;
        }
        try {
            Intent it = appContext.getPackageManager().getLaunchIntentForPackage(pkg);
            appContext.startActivity(it);
        } catch (Exception e) {
            view.loadUrl("javascript:GDTMOB.failOnStart();");
        }

    }
}
