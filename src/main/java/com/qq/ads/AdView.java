/*
 * Banner container that wraps one AdWebView with a BannerAd controller. The constructor wires them
 * together, registers the view with AdServiceManager, configures the web view and checks
 * permissions. fetchAd then loads either the ad HTML built by BannerAd or a permission notice.
 * show and hide toggle visibility. onDraw enables or disables the ad depending on whether the view
 * is currently shown. LoadJs is the channel used to run JavaScript in the page.
 */
package com.qq.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.qq.e.util.AdTimePoints;
import com.qq.e.util.SdkLogger;

public class AdView extends RelativeLayout {

    private AdWebView webView;
    private BannerAd bannerAd;

    private boolean visibleOnShow = true;
    private boolean hasPermissions;
    private boolean hasLocationPermission;

    public AdView(Activity context, AdSize size, String placementId) {
        this(context, size, placementId, 0);
    }

    public AdView(Activity context, AdSize size, String placementId, int backgroundColor) {
        super(context);

        // Start of the timing recorded in AdTimePoints; fetchAdTime and exposeTime are set later
        // in fetchAd and onAdExposed.
        AdTimePoints.adViewCreateTime = System.currentTimeMillis();
        setWillNotDraw(false);
        // The controller and the view hold references to each other; the web view is built
        // afterwards because it needs the controller's resolved ad size.
        bannerAd = new BannerAd(context, size, placementId);
        bannerAd.setAdView(this);

        webView = new AdWebView(context, bannerAd.getAdSize(), bannerAd);

        AdServiceManager.setAdview(this);

        webView.setWebViewClient(new AdWebViewClient(bannerAd));

        // A chrome client is attached only when debugLevel is exactly 1.
        if (SdkLogger.debugLevel == 1) {
            webView.setWebChromeClient(new WebChromeClient());
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSavePassword(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setFocusable(false);
        setBackgroundColor(backgroundColor);
        LayoutParams contentParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(contentParams);

        LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        addView(webView, params);

        // Starts true, and each missing required permission below turns it off. Any one of the
        // four denials makes fetchAd show the notice page instead of an ad.
        hasPermissions = true;

        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            hasPermissions = false;
        }

        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
            hasPermissions = false;
        }

        if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
            hasPermissions = false;
        }

        if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
            hasPermissions = false;
        }

        // Location permission is tracked separately and does not block fetchAd.
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            hasLocationPermission = false;
        } else {
            hasLocationPermission = true;
        }
    }

    /**
     * visibleOnShow is initialised true and never changed here, so show always makes the view
     * visible.
     */
    protected final void show() {
        if (visibleOnShow)
            setVisibility(View.VISIBLE);
    }

    protected final void hide() {
        setVisibility(View.GONE);
    }

    public void fetchAd(AdRequest req) {

        // Without the permissions, a static notice page is shown and made visible, and no ad
        // request is built.
        if (!hasPermissions) {
            webView.loadHtml("<html><body>请确保应用程序拥有以下权限：INTERNET，ACCESS_NETWORK_STATE，READ_PHONE_STATE,INSTALL_PACKAGES,WRITE_EXTERNAL_STORAGE</body></html>");
            show();
            return;
        }

        SdkLogger.logInfo("w,h when fetchad:", BannerAd.adHeight + "," + BannerAd.adWidth);
        AdTimePoints.fetchAdTime = System.currentTimeMillis();
        // BannerAd turns the request into the full page HTML, which is loaded directly rather than
        // fetched by URL.
        webView.loadHtml(bannerAd.buildHtml(req));
    }

    public void clearAdWebView() {
        webView.loadHtml("<html></html>");

    }

    /**
     * Prefixes "javascript:" so the web view runs the command in the loaded page instead of
     * navigating; replayVideo uses this path.
     */
    public void LoadJs(String command) {
        webView.loadUrl("javascript:" + command);
        SdkLogger.logInfo("javascript", command);
    }

    @Override
    protected void onDetachedFromWindow() {
        SdkLogger.logDebug("detached :");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        SdkLogger.logInfo("windowfocus:", String.valueOf(hasWindowFocus));
        SdkLogger.logInfo("focus:", String.valueOf(hasWindowFocus));
    }

    protected final void onAdExposed() {
        AdTimePoints.exposeTime = System.currentTimeMillis();

        bannerAd.sendSpeedReport();

    }

    protected final void replayVideo() {
        LoadJs("GDTMOB.playRepeat();");
    }

    protected final AdWebView getWebView() {
        return webView;
    }

    public void setAdListener(AdListener listener) {
        bannerAd.setListener(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        SdkLogger.logDebug("draw call");
        // Runs on every draw, so the ad is switched on while the view and its ancestors are
        // visible and switched off otherwise.
        if (isShown())
            bannerAd.enableAd();
        else
            bannerAd.disableAd();
    }
}
