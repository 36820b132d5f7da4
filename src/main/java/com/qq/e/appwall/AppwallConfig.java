/*
 * Holds app wall settings read from the "adconfig" preferences, then starts a background fetch
 * that rewrites those preferences. Fetched values reach only instances created later. This one
 * keeps the values stored at construction, or the defaults when nothing was stored.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用墙配置,从服务器获取并保存到adconfig中<br>
 * 
 */
public final class AppwallConfig {
	private String confUrl;
	private String jsVer;
	private String noDetectDownload;
	private String adShowToUser;
	private String matchPkg;
	Context context;
	/**
	 * Order matters: the constructor reads the keys by index, and ConfigFetchTask writes back each
	 * key it finds under these same names.
	 */
	final static String[] PREF_KEYS = { "confurl", "jsver", "noDetectDownload",
			"adshowtouser", "matchpkg" };

	protected final String getJsVer() {
		return jsVer;
	}

	protected final String getNoDetectDownload() {
		return noDetectDownload;
	}

	protected final String getAdShowToUser() {
		return adShowToUser;
	}

	protected final boolean isMatchPkg() {
		// Only the exact string "1" counts; null, empty or any other value gives false.
		if (matchPkg != null && matchPkg.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * 每次创建时刷新配置,如果网络不通,保留原有的值
	 * 
	 * @param ctx
	 */
	protected AppwallConfig(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("adconfig", Context.MODE_PRIVATE);
		confUrl = preferences.getString(PREF_KEYS[0],
				"http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/1.2/version.js");
		jsVer = preferences.getString(PREF_KEYS[1], "");
		noDetectDownload = preferences.getString(PREF_KEYS[2], "");
		adShowToUser = preferences.getString(PREF_KEYS[3], "");
		matchPkg = preferences.getString(PREF_KEYS[4], "");

		context = ctx;

		// Runs asynchronously; when the fetch fails, the stored values stay as they were.
		new ConfigFetchTask(this).execute(new String[] { confUrl });
	}

}
