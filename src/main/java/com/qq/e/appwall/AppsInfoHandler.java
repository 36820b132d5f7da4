/*
 * Answers a page query about a comma-separated list of package names. For each name it reports, as
 * chosen by the infotype digits, whether the package is installed, whether its APK is in the
 * download folder along with that file's versionCode, and the installed versionCode. The answer is
 * built as a JavaScript array literal and run in the WebView as a call to the callback name the
 * page supplied.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

public final class AppsInfoHandler implements UriHandler {
	private PackageManager packageManager;

	public void handle(Uri uri, Context context, WebView webview) {
		String[] itemArray = null;
		String apps = uri.getQueryParameter("apps");
		String infoType = uri.getQueryParameter("infotype");
		if (apps == null) {
			return;
		}
		((AppwallWebView) webview).appsQueried = true;
		itemArray = apps.split(",");
		String callBack = uri.getQueryParameter("callback");
		// Only a value made entirely of commas, such as ",,", splits into zero items.
		if (itemArray.length == 0) {
			return;
		}
		// The callback must look like a JS identifier or dotted path, e.g. "app.cb"; anything else
		// is dropped, since the name is pasted into the script unquoted.
		if (callBack == null || !callBack.matches("[A-Za-z_$][\\w$.]*")) {
			return;
		}

		boolean needInstalledApp = true;
		boolean needDownloadApp = false;
		boolean needInstalledVersion = false;
		// Without infotype only the installed flag is sent; with it, each digit opts in, e.g. "23"
		// gives the download state and the installed version but no installed flag.
		if (infoType != null) {
			needInstalledApp = false;
			if (infoType.indexOf("1") != -1) {
				needInstalledApp = true;
			}

			if (infoType.indexOf("2") != -1) {
				needDownloadApp = true;
			}

			if (infoType.indexOf("3") != -1) {
				needInstalledVersion = true;
			}
		}
		StringBuffer resultsb = new StringBuffer("([");
		packageManager = context.getPackageManager();
		for (int i = 0, n = itemArray.length; i < n; i++) {
			String item = itemArray[i];
			resultsb.append("{'pkgname':'" + escapeJs(item) + "'");
			PackageInfo pi = getPackageInfoSafe(item);
			if (needInstalledApp) {
				if (pi != null) {
					resultsb.append(",'installed':true");
				} else
					resultsb.append(",'installed':false");
			}
			if (needDownloadApp) {
				if (AppDownloadUtils.isApkDownloaded(item, packageManager)) {
					resultsb.append(",'download':true");
				} else {
					resultsb.append(",'download':false");
				}
				// When no parseable APK exists the versionCode is null, which lands in the script
				// as the JS literal null.
				resultsb
						.append(",'downloadfilever':"
								+ AppDownloadUtils.getDownloadedVersionCode(
										item, packageManager));
			}
			if (needInstalledVersion && null != pi) {
				resultsb.append(",'ver':'" + pi.versionCode + "'");
			}
			resultsb.append("},");
		}
		// Drops the trailing comma and closes the call, giving e.g.
		// "cb([{'pkgname':'com.a','installed':true}])".
		String results = resultsb.substring(0, resultsb.length() - 1) + "])";
		LogUtil.logInfo("appsinfoobj", results);
		webview.loadUrl("javascript:" + callBack + results);
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Any lookup failure, including an unknown package, yields null, which the caller reports as
	 * not installed.
	 */
	private PackageInfo getPackageInfoSafe(String item) {
		PackageInfo pi = null;
		try {
			pi = packageManager.getPackageInfo(item, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			pi = null;
		}
		return pi;
	}
}
