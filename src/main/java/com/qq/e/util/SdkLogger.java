/*
 * Global debug switches and helpers. debugLevel above zero turns on logging, and the value 1 is
 * also checked elsewhere to skip refresh clamping and to add a web chrome client. It also builds
 * the query string appended to script URLs and returns the fixed base URL for them.
 */
package com.qq.e.util;

import android.util.Log;

public final class SdkLogger {
    public static int debugLevel = 0;
    public static boolean debugEnabled = false;
    public static boolean testMode = false;

    public static void logInfo(String tag, String msg) {
        if (debugLevel > 0) {
            Log.i(tag, msg);
        }
    }

    /**
     * Outside debug the query is always "?_=1", so repeated URLs are identical. In debug a random
     * number is used, so every URL differs. A non-empty ver is appended; for example, ver "2"
     * gives "?_=1&ver=2".
     */
    public static String getQueryString(String ver) {
        String jsQueryString = "?_=1";
        if (debugLevel > 0) {
            jsQueryString = "?_=" + Math.random();
        }

        if (ver != null && ver.length() != 0)
            jsQueryString += "&ver=" + ver;
        return jsQueryString;
    }

    public static void logDebug(String msg) {
        if (debugLevel > 0) {
            Log.i("gdtmob_sdk", msg);
        }
    }

    public static String getBaseUrl() {
        return "http://static.example/mob/sdk/";
    }
}
