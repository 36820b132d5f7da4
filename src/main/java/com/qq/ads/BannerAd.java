/*
 * Controls one banner ad. It collects device and network parameters and builds the HTML page that
 * carries them as a JS object along with the SDK script. It also mediates between the WebView and
 * the native side. Delivery of ad data is gated on an enabled flag, and the latest data is queued
 * until enableAd runs. The size callback goes to the page once both a measured size and callback
 * parameters exist. That size lives in static fields shared by all instances and written by
 * AdWebView.onMeasure.
 */
package com.qq.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.qq.e.util.AdTimePoints;
import com.qq.e.util.CellInfo;
import com.qq.e.util.CommonUtil;
import com.qq.e.util.DeviceInfo;
import com.qq.e.util.SdkLogger;

public final class BannerAd {
    private Context context;
    private AdView adView;
    /**
     * Holds a URL to ping the next time the ad is enabled; setPendingUrl stores it and
     * loadPendingUrl sends it and clears it.
     */
    private String pendingUrl;
    /**
     * Holds the latest ad data that arrived while disabled; a later arrival overwrites it, and
     * enableAd loads it.
     */
    private String pendingData;
    /**
     * Holds the device values sent with every ad request; filled once in the constructor and
     * serialized by buildScript.
     */
    private HashMap params;
    private AdSize adSize;
    private String placementId;
    private boolean statsDisabled;
    private Map handlers;
    /**
     * Set as soon as data arrives in loadAdData, even while it is still queued; cleared by
     * disableAd.
     */
    private boolean adLoaded;
    private boolean enabled;
    public final boolean isAdLoaded() {
        return adLoaded;
    }

    private AdListener listener;
    /**
     * Holds the values from the page for the next size callback; invokeCallback consumes them and
     * sets this to null.
     */
    private HashMap callbackParams;
    /**
     * Static: the last measured size of any AdWebView, shared by all BannerAd instances and zero
     * until the first measure.
     */
    protected static int adWidth;
    protected static int adHeight;
    
    /**
     * False while a pending URL is waiting to be sent; this guard lets loadPendingUrl ping each
     * URL only once.
     */
    private boolean canLoadUrl = true;

    public final void setListener(AdListener listener) {
        this.listener = listener;
    }

    protected final AdListener getListener() {
        return listener;
    }

    /**
     * A later call replaces a URL that has not been sent yet.
     */
    protected final void setPendingUrl(String url) {
        pendingUrl = url;
        synchronized(this) {
        	canLoadUrl = false;
        }
    }

    /**
     * Starts a ping thread only when a URL is waiting, then resets the flag, so a second enable
     * sends nothing.
     */
    private synchronized void loadPendingUrl() {
    	if(!canLoadUrl) {
    		canLoadUrl = true;
	        PingThread t = new PingThread(pendingUrl);
	        t.start();
	        pendingUrl = null;
    	}
    }

    private AdConfig config;

    protected final AdSize getAdSize() {
        return adSize;
    }

    protected final AdConfig getConfig() {
        return config;
    }

    public final void disableStats() {
        statsDisabled = true;
    }

    protected final AdView getAdView() {
        return adView;
    }

    protected final void setAdView(AdView adView) {
        this.adView = adView;
    }

    /**
     * A null size becomes a default AdSize, and a smart banner is widened to the screen width at
     * the standard banner height, before the device parameters are gathered.
     */
    protected BannerAd(Context context, AdSize adSize, String placementId) {
        this.context = context;
        if (adSize == null) {
            adSize = new AdSize();
        } else if (adSize.getType().equals(AdSize.SMART_BANNER_STR)) {
            adSize = new AdSize(DeviceInfo.getScreenWidth(context), AdSize.BANNER.getHeight(), AdSize.SMART_BANNER_STR);
        }
        // Starts the background config fetch; the fields it reads now come from preferences saved
        // earlier.
        config = new AdConfig(context);
        this.adSize = adSize;
        this.placementId = placementId;
        if (params == null) {
            params = new HashMap();

        }
        // Called before putSystemInfo reads the latitude and longitude.
        DeviceInfo.requestLocation(this.context);
        params.put("uid", DeviceInfo.getAndroidIdMd5(this.context));
        params.put("mv", DeviceInfo.getMarketInfo(this.context));
        params.put("lg", DeviceInfo.getLanguage());
        params.put("w", String.valueOf(DeviceInfo.getScreenWidth(this.context)));
        params.put("h", String.valueOf(DeviceInfo.getScreenHeight(this.context)));
        params.put("an", DeviceInfo.getPackageName(this.context));
        params.put("dd", String.valueOf(DeviceInfo.getDensityDpi(this.context)));
        params.put("did", DeviceInfo.getDeviceIdMd5(this.context));
        params.put("apil", String.valueOf(DeviceInfo.sdkVersion));
        params.put("md", DeviceInfo.model);
        params.put("sdkv", "1.1");
        // Orientation, network and location go into params here, and buildQueryString reads them
        // again, fresh, later on.
        putSystemInfo(params);
        AdTimePoints.sdkInitTime = System.currentTimeMillis();
    }

    /**
     * Goes through adView, so setAdView must run before any handler calls this; the context passed
     * to the constructor is not used here.
     */
    protected final Context getContext() {
        return adView.getContext();
    }

    /**
     * The data script sits in the body and the SDK script tag comes after it, so the data object
     * exists before the SDK script runs.
     */
    protected final String buildHtml(AdRequest request) {
        StringBuilder htmlBuilder = new StringBuilder("<html><head></head><body>");

        String scripts = buildScript(request);
        htmlBuilder.append(scripts);
        htmlBuilder.append("</body>");
        htmlBuilder.append("<script src=" + SdkLogger.getBaseUrl() + "1.1/sdk.1.js" + SdkLogger.getQueryString(config.getJsVer()) + "></script>");
        htmlBuilder.append("</html>");
        String outhtml = htmlBuilder.toString();
        SdkLogger.logInfo("outhtmldebug", outhtml);
        return outhtml;
    }

    private String buildScript(AdRequest request) {
        StringBuilder scriptsBuilder =
            new StringBuilder("<script>window['GDTMOBDATA'] = {");
        // Each entry ends with a comma, which the fixed 'adw' entry that follows relies on.
        for (Map.Entry entry : ((Set<Map.Entry>)params.entrySet())) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            String va = "'" + key + "':" + "'" + CommonUtil.escapeJs(value) + "',";
            scriptsBuilder.append(va);
        }
        scriptsBuilder.append("'adw':'" + adSize.getWidth() + "',");
        scriptsBuilder.append("'pubid':'" + placementId + "',");
        scriptsBuilder.append("'posid':'" + placementId + "',");
        scriptsBuilder.append("'adh':'" + adSize.getHeight() + "',");
        // The last fixed entry has no trailing comma, so the request parameters are joined with a
        // leading comma.
        scriptsBuilder.append("'adtype':'" + adSize.getType() + "'");

        String config = "," + buildRequestParams(request);
        scriptsBuilder.append(config);
       
        scriptsBuilder.append("};</script>");
        return scriptsBuilder.toString();
    }

    /**
     * Serializes the AdRequest: testad unquoted, rf only when refresh is not -1, then each
     * key-value pair escaped. For example, testad false, refresh 30 and {k:v} give
     * 'testad':false,'rf':'30','k':'v'.
     */
    private static String buildRequestParams(final AdRequest request) {
        StringBuilder config = new StringBuilder("");
        config.append("'testad':" + request.getTestAd());
        if (request.getRefresh() != -1)
            config.append(",'rf':'" + request.getRefresh() + "'");
        if (request.getKeyValues() != null) {
            config.append(",");
            for (Map.Entry entry : ((Set<Map.Entry>)request.getKeyValues().entrySet())) {
                config.append("'" + (String)entry.getKey() + "':" + "'" + CommonUtil.escapeJs(entry.getValue())
                    + "',");
            }
            // Drops the final trailing comma; with an empty map, that is the separator comma just
            // added.
            return config.substring(0, config.length() - 1);
        } else
            return config.toString();
    }
    
    /**
     * Writes the values that can change while the app runs, into params in the constructor and
     * into a fresh map in buildQueryString.
     */
    private void putSystemInfo(Map m) {
    	m.put("so", DeviceInfo.getOrientation(context));
    	m.put("pn", DeviceInfo.getNetworkType(context));
    	m.put("dn", DeviceInfo.getNetworkConnType(context));
    	m.put("op", DeviceInfo.getNetworkOperator(context));
    	m.put("lat", DeviceInfo.getLatitude());
    	m.put("lng", DeviceInfo.getLongitude());
    }
    
    /**
     * Returns a fresh snapshot of system info as 'key':'value', entries, each followed by a comma
     * and unescaped, with the cell location text appended as is.
     */
    protected final String buildQueryString() {
    	Map m = new HashMap();
    	putSystemInfo(m);
        Iterator iter = m.entrySet().iterator();
        StringBuilder b = new StringBuilder();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            b.append("'" + key + "':" + "'" + value + "',");
        }
        
        // start location
        b.append(CellInfo.getLbsInfo(context));
        return b.toString();
    }

    protected final Map getHandlers() {
        return handlers;
    }

    protected final void setHandlers(Map handlers) {
        this.handlers = handlers;
    }

    /**
     * Reports two intervals measured from fetchAdTime, one to loadUrlTime and one to exposeTime,
     * as query values 1 and 2; nothing is sent after disableStats.
     */
    public final void sendSpeedReport() {
        if (!statsDisabled) {
            String speedUrl =
                "http://speed.example/cgi-bin/r.cgi?"
                    + "flag1=175&flag2=379&flag3=2&1=" + (AdTimePoints.loadUrlTime - AdTimePoints.fetchAdTime);
            speedUrl += "&2=" + (AdTimePoints.exposeTime - AdTimePoints.fetchAdTime);
            PingThread pt = new PingThread(speedUrl);
            pt.start();
        }
    }

    /**
     * Synchronized with isEnabled and enableAd, so the thread that loads data sees the flag
     * change.
     */
    protected final synchronized void disableAd() {
        SdkLogger.logDebug("disable ad");
        adLoaded = false;
        enabled = false;
    }

    /**
     * Sets the flag first, then flushes the pending ping and the queued data in that order.
     */
    protected final void enableAd() {
        SdkLogger.logDebug("enable ad");
        synchronized(this) {
        	enabled = true;
        }
        loadPendingUrl();
        if (pendingData != null && !pendingData.equals("")) {
            // The queued string is passed to loadUrl as is, and adView must already be set.
            adView.getWebView().loadUrl(pendingData);
            pendingData = null;
        }
    }

    private synchronized boolean isEnabled() {
    	return enabled;
    }
    
    /**
     * Loads the data now if enabled; otherwise it keeps only this latest string until enableAd.
     * adLoaded becomes true either way.
     */
    public final void loadAdData(String data) {
        SdkLogger.logInfo("gdtmob.loadaddata:", data);
        adLoaded = true;
        if (isEnabled()) {
            SdkLogger.logInfo("cb:", data);
            adView.getWebView().loadUrl(data);
        } else
            pendingData = data;
    }

    /**
     * Called from both setCallbackParams and AdWebView.onMeasure. It fires once a nonzero measured
     * size and params both exist, whichever arrives second, then sets params to null, so it fires
     * once per set.
     */
    protected final void invokeCallback() {
        if (BannerAd.adHeight > 0 && BannerAd.adWidth > 0) {
            if (callbackParams != null) {
                String cb = (String)callbackParams.get("cb");
                String script = "javascript:";
                script += cb + "(";
                String pkgName = (String)callbackParams.get("pkgname");
                if (null != pkgName && pkgName.length() != 0) {
                    String installed = (String)callbackParams.get("installed");
                    // For example, cb f, pkgname com.a, installed true and size 480x75 give
                    // javascript:f([{'com.a':true}],{'rw':480,'rh':75}); and the installed value
                    // is inserted raw.
                    script += "[{'" + pkgName + "':" + installed + "}]";
                } else {
                    script += "[]";
                }

                script += ",{'rw':" + BannerAd.adWidth + ",'rh':" + BannerAd.adHeight + "});";
                callbackParams = null;
                SdkLogger.logInfo("cb:", script);
                adView.getWebView().loadUrl(script);
            }
        }
    }

    /**
     * Tries the callback at once; if no size has been measured yet, the next onMeasure sends it
     * instead.
     */
    public final void setCallbackParams(HashMap callbackParams) {
        this.callbackParams = callbackParams;

        this.invokeCallback();
    }

    
}
