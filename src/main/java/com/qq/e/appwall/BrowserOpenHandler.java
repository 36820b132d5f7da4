/*
 * Opens a web link from a page request in an external app. handle reads the url and the optional
 * browser query parameters. When browser is given as package:class, it starts that activity
 * directly. If browser is absent or that start fails, it hands the same intent to resolveAndStart.
 * resolveAndStart prefers the system default handler, then the first matching activity, and
 * finally lets Android pick. An empty url does nothing.
 */
package com.qq.e.appwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.CommonUtil;
import com.qq.e.appwall.util.LogUtil;

import java.util.List;

/**
 * 访问网站类
 * 
 */
public final class BrowserOpenHandler implements UriHandler {

    /**
     * 访问网站
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        String url = uri.getQueryParameter("url");
        LogUtil.logInfo("click website", url);
        String browser = uri.getQueryParameter("browser");
        if (CommonUtil.isNotEmpty(url)) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(url));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CommonUtil.isNotEmpty(browser)) {
                // Expects "package:class", e.g. "com.a.browser:com.a.Main". With no colon,
                // browserconf[1] throws. That exception is swallowed like a failed start, so
                // control falls through to resolveAndStart.
                String[] browserconf = browser.split(":");
                try {
                    String pkgname = browserconf[0];
                    String classname = browserconf[1];
                    it.setComponent(new ComponentName(pkgname, classname));
                    appContext.startActivity(it);
                    return;
                } catch (Exception ignore) {
                }
            }
            resolveAndStart(it, appContext);
        }

    }

    private static void resolveAndStart(Intent it, Context appContext) {
        try {
            PackageManager pm = appContext.getPackageManager();
            // MATCH_DEFAULT_ONLY returns only activities that declare CATEGORY_DEFAULT, so the
            // category is added before both lookups.
            it.addCategory(Intent.CATEGORY_DEFAULT);
            ResolveInfo info = pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activityInfo;
            if (info != null && (activityInfo = info.activityInfo) != null) {
                String resolver = activityInfo.name;
                LogUtil.logInfo("resolver:", resolver);
                // When no default is set, resolveActivity returns the system chooser. That case is
                // skipped so the first matching activity is started instead of a chooser being
                // shown.
                if (resolver != null && (!resolver.equals("com.android.internal.app.ResolverActivity"))) {
                    ComponentName cn = new ComponentName(activityInfo.packageName, activityInfo.name);
                    it.setComponent(cn);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(it);
                    return;
                }
            }
            // An empty list makes get(0) throw. That lands in the catch, which starts the intent
            // without a component.
            List<ResolveInfo> resolves = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
            info = resolves.get(0);
            if (info != null) {
                ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                it.setComponent(cn);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(it);
            }
        } catch (Exception e) {
            try {
                appContext.startActivity(it);
            } catch (Exception xe) {
            }
        }
    }
}
