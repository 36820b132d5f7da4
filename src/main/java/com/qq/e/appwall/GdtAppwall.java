/*
 * Static entry point for the app wall. init creates the AppwallManager, showAppwall opens the
 * wall, and the package-level notify methods push download and install status into the shared wall
 * WebView as JavaScript. Every call made before init is ignored.
 */
package com.qq.e.appwall;

import android.content.Context;

import com.qq.e.appwall.util.LogUtil;

public class GdtAppwall {
	private static AppwallManager appwallManager;
	private static Context appContext;

	/**
	 * 初始化应用墙
	 * 
	 * @param ctx
	 * @param adunitid
	 */
	public static void init(Context ctx, String adunitid) {
		// Delegates with testAd set to false.
		init(ctx, adunitid, false);
	}

	/**
	 * 初始化应用墙
	 * 
	 * @param ctx
	 *            传入context
	 * @param adunitid
	 *            广告单元ID
	 * @param testAd
	 *            未使用
	 */
	public static void init(Context ctx, String adunitid, boolean testAd) {
		// Calling init again replaces the previous manager.
		appwallManager = new AppwallManager(ctx, adunitid);
		appContext = ctx;
	}

	/**
	 * showappwall函数在合适的场景中调用
	 */

	public static void showAppwall() {
		if (appwallManager != null) {
			appwallManager.openWall();
		}
	}

	/**
	 * The script runs only when both the manager and the shared view exist; otherwise it is
	 * dropped, not queued.
	 */
	private static void executeJs(String js) {
		if (appwallManager != null) {
			AppwallWebView view = AppwallManager.getSharedWebView();
			if (view != null) {
				view.loadUrl("javascript:" + js);
			}
		}
	}

	protected static void notifyDownloaded(String packagename) {
		LogUtil.logInfo("downloadFail:", "GAppWall.appStatusNotify({'"
				+ packagename + "':1});");

		// Example: "com.a.b" gives "javascript:GAppWall.appStatusNotify({'com.a.b':1});". The
		// notify methods differ only in the number passed after the package name.
		executeJs("GAppWall.appStatusNotify({'" + packagename + "':1});");
	}

	protected static void notifyDownloadFailed(String packagename) {
		LogUtil.logInfo("downloadFail:", "GAppWall.appStatusNotify({'"
				+ packagename + "':3});");
		executeJs("GAppWall.appStatusNotify({'" + packagename + "':3});");
	}

	protected static void notifyBrokenApkDeleted(String packagename) {
		LogUtil.logInfo("downloadFail:", "GAppWall.appStatusNotify({'"
				+ packagename + "':4});");
		executeJs("GAppWall.appStatusNotify({'" + packagename + "':4});");
	}

	protected static void notifyInstalled(String packagename) {
		LogUtil.logInfo("downloadFail:", "GAppWall.appStatusNotify({'"
				+ packagename + "':5});");
		executeJs("GAppWall.appStatusNotify({'" + packagename + "':5});");
	}

}
