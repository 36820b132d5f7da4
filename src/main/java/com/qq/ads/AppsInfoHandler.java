/*
 * Answers a page's question about whether one package is installed. The result goes into the ad's
 * callback parameters; the page's JavaScript is not called directly. The "cb" entry is always set,
 * while "pkgname" and "installed" are added only when an apps value is given.
 */
package com.qq.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;

/**
 * 用来检查包是否已安装<br>
 * apps - 要检查的包名<br>
 * callback - 查询结果回调的javascript函数名,为空时使用GDTMOB.appsinfo<br>
 */
public final class AppsInfoHandler implements UrlHandler {

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		String apps = uri.getQueryParameter("apps");
		String callback = uri.getQueryParameter("callback");
		HashMap<String, String> cbHtml = new HashMap<String, String>();
		// A null or empty callback both fall back to the default name.
		if (null == callback || "".equals(callback)) {
			callback = "GDTMOB.appsinfo";
		}
		cbHtml.put("cb", callback);
		// When apps is missing or empty, the map holds only "cb".
		if (null != apps && !apps.equals("")) {
			cbHtml.put("pkgname", apps);
			try {
				Context ctx = adContext.getContext();
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// so reaching the next line is the proof of installation; the returned info itself
				// is not needed.
				ctx.getPackageManager().getPackageInfo(apps, PackageManager.GET_ACTIVITIES);
				cbHtml.put("installed", "true");
			} catch (NameNotFoundException e) {
				cbHtml.put("installed", "false");
			}
		}
		adContext.setCallbackParams(cbHtml);
	}

}
