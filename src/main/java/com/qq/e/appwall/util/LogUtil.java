/*
 * Holds logging switches and a query-string helper. A logLevel above 0 enables the info logs, and
 * LoadUrlHandler also checks logLevel to decide on no-cache loading.
 */
package com.qq.e.appwall.util;

import android.util.Log;

/**
 * 日志工具类
 * 
 */
public final class LogUtil {

    public static int logLevel = 1;

    public static boolean debugEnabled = false;

    public static void logInfo(String label, String detail) {
        if (logLevel > 0) {
            Log.i(label, detail);
        }
    }

    /**
     * Builds a cache-busting query. With logging on, version "3" gives "?_=<random>&ver=3", using
     * a fresh random number each call. At level 0 the result is always the fixed "?_=1&ver=3".
     */
    public static String versionQuery(String version) {
        String rnd = "?_=" + 1;
        if (logLevel > 0) {
            rnd = "?_=" + Math.random();
        }
        String query = rnd;
        if (version != null && version.length() != 0) {
            query = rnd + "&ver=" + version;
        }
        return query;
    }

    public static String getBaseUrl() {
        return "http://cdn.example/sdk/";
    }

    public static void logDebug(String msg) {
        if (logLevel > 0) {
            Log.i("gdtmob_sdk", msg);
        }
    }
}
