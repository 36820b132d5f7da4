/*
 * Handles an ad click URI by opening its "url" query parameter. If a "browser" parameter of the
 * form package:class is given, that exact activity is tried first; otherwise, or if that fails,
 * launchIntent picks a handler. launchIntent prefers the system's default activity. When the
 * system would show its chooser, it takes the first matching activity instead, and as a last
 * resort it starts the plain intent.
 */
package com.qq.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import com.qq.e.util.CommonUtil;
import com.qq.e.util.SdkLogger;

public final class UrlClickHandler implements UrlHandler {

	@Override
	public void handle(Uri data, BannerAd controller, WebView view) {
		String website = data.getQueryParameter("url");
		SdkLogger.logInfo("click website", website);
		String browser = data.getQueryParameter("browser");

		// An empty or missing url makes the click do nothing.
		if (CommonUtil.isNotEmpty(website)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(website));
			if (CommonUtil.isNotEmpty(browser)) {
				// For "com.a:com.a.Main", arr[0] is the package and arr[1] the class. A value
				// without a colon throws on arr[1] and falls into the catch below.
				String[] arr = browser.split(":");
				try {
					String packageName = arr[0];
					String className = arr[1];
					intent.setComponent(new ComponentName(packageName, className));
					controller.getContext().startActivity(intent);
				} catch (Exception e) {
					// Clears the explicit component so launchIntent resolves a handler from
					// scratch.
					intent.setComponent(null);
					launchIntent(intent, controller.getContext());
				}

			} else {
				launchIntent(intent, controller.getContext());
			}
		}
	}

	private static void launchIntent(Intent intent, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// The category is added before resolving because MATCH_DEFAULT_ONLY only matches
			// activities that accept CATEGORY_DEFAULT.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				ActivityInfo aInfo = info.activityInfo;
				if (aInfo != null) {
					String className = aInfo.name;
					SdkLogger.logInfo("resolver:", className);

					// A result of ResolverActivity means the system would show its chooser, so the
					// code skips to picking the first match itself.
					if (className != null && !className.equals("com.android.internal.app.ResolverActivity")) {
						intent.setComponent(new ComponentName(aInfo.packageName, aInfo.name));
						// Required because the context may not be an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						context.startActivity(intent);
						return;
					}
				}
			}

			// If nothing matches, get(0) throws and the catch block starts the unresolved intent
			// instead.
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			ResolveInfo first = resolveInfoList.get(0);
			if (first != null) {
				intent.setComponent(new ComponentName(first.activityInfo.packageName, first.activityInfo.name));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			return;

		} catch (Exception e) {
			// Final fallback: lets the system resolve the intent; a failure here is swallowed, so
			// the click silently does nothing.
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception ex) {

			}
		}

	}
}
