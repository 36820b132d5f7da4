/*
 * A WebView that hosts a banner ad and sizes itself from its AdSize, scaled by screen density and
 * clamped to the space the parent offers. Each measure pass stores the final size in BannerAd's
 * static adWidth and adHeight. It then asks the controller to run any pending size callback, so
 * the page learns the rendered size once layout has happened.
 */
package com.qq.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View.MeasureSpec;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.qq.e.util.SdkLogger;

public final class AdWebView extends WebView {
    private BannerAd controller;
    AdSize adSize;

    public AdWebView(Context context, AdSize size, BannerAd controller) {
        super(context);
        this.adSize = size;
        this.controller = controller;
    }

    @Override
    public final void setDownloadListener(DownloadListener listener) {
        super.setDownloadListener(listener);
    }

    /**
     * Loads the ad markup with a fixed base URL, so relative references in the markup resolve
     * against that base.
     */
    public final void loadHtml(String html) {
        this.loadDataWithBaseURL("http://ads.example/", html, "text/html", "utf-8", null);
    }

    public final void onWindowVisibilityChanged(int visibility) {
        SdkLogger.logInfo("webview visibilityChanged:", "change to " + visibility);
    }

    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        SdkLogger.logInfo("webview focusChanged:", "change to " + hasWindowFocus);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout editors get default measuring, and no density scaling or callback runs there.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Without a size there is nothing to scale, so default WebView measuring applies and no
        // callback fires.
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;
        // Converts dp to pixels: 320x50 at density 1.5 gives 480x75, and the int cast truncates
        // any fraction.
        int ww = (int)(adSize.getWidth() * density);
        int wh = (int)(adSize.getHeight() * density);
        // UNSPECIFIED means no limit, so using the max int makes the fit test below always pass
        // for that axis.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED)
            widthSpecSize = Integer.MAX_VALUE;
        if (heightSpecMode == MeasureSpec.UNSPECIFIED)
            heightSpecSize = Integer.MAX_VALUE;

        // When the scaled size fits on both axes, it is used as is.
        if (ww <= widthSpecSize && wh <= heightSpecSize) {
            BannerAd.adWidth = ww;
            BannerAd.adHeight = wh;
            this.setMeasuredDimension(ww, wh);
        } else {
            // Otherwise each axis is clamped on its own: 480x75 against a 400-pixel width limit
            // gives 400x75, and the height is kept.
            if (ww > widthSpecSize)
                BannerAd.adWidth = widthSpecSize;
            else
                BannerAd.adWidth = ww;
            if (wh > heightSpecSize)
                BannerAd.adHeight = heightSpecSize;
            else
                BannerAd.adHeight = wh;
            this.setMeasuredDimension(BannerAd.adWidth, BannerAd.adHeight);
        }
        // Runs after the static size is stored, because invokeCallback does nothing while either
        // dimension is zero.
        controller.invokeCallback();
    }
}
