/*
 * Loads banner ad settings from the private "adconfig" preferences, applies the stored log switch
 * to SdkLogger, and starts a ConfigLoader that fetches fresh values from the config URL in the
 * background. The fields are read once, in the constructor, so values fetched now only take effect
 * in an AdConfig built later.
 */
package com.qq.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.e.util.SdkLogger;

public final class AdConfig {
    Context context;
    private String confUrl;
    private String jsVer;
    private String noDetectDownload;
    private String adShowToUser;

    public final String getJsVer() {
        return jsVer;
    }

    /**
     * Only these keys are copied from the fetched config into preferences by ConfigLoader; other
     * keys in the response are ignored.
     */
    static final String[] configKeys =
        new String[] {"confurl", "jsver", "detectDownload", "adshowtouser", "adlog"};

    protected AdConfig(Context context) {
        SharedPreferences conf = context.getSharedPreferences("adconfig", Context.MODE_PRIVATE);
        confUrl = conf.getString("confurl", "http://config.example/mob/sdk/1.1/version.js");
        jsVer = conf.getString("jsver", "");
        noDetectDownload = conf.getString("noDetectDownload", "");
        adShowToUser = conf.getString("adshowtouser", "");
        String adlog = conf.getString("adlog", "");
        // Any value other than "1" or "0", including the empty default, leaves the logger's
        // current level unchanged.
        if (adlog.equals("1"))
            SdkLogger.debugLevel = 1;
        else if (adlog.equals("0"))
            SdkLogger.debugLevel = 0;
        this.context = context;
        // Comes after context is set, because ConfigLoader reads config.context when the fetch
        // completes.
        new ConfigLoader(this).execute(new String[] {confUrl});

    }

    public final String getAdShowToUser() {
        return adShowToUser;
    }

}
