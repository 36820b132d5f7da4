/*
 * Sends four recorded start-up timestamps to the ad page's GDTMOB.timepot function. This happens
 * at most once per handler instance.
 */
package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.AdTimePoints;
import com.qq.e.util.SdkLogger;

/**
 * 调用广告页面的GDTMOB.timepot方法。
 */
public final class TimePotHandler implements UrlHandler {
	/**
	 * Set only after LoadJs returns, so later calls on this instance do nothing; another instance
	 * would send again.
	 */
	private boolean timepotSent = false;

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		SdkLogger.logInfo("javascript", "invoke js begin");
		if (!timepotSent) {
			StringBuilder sb = new StringBuilder();
			// Example: times 10, 20, 30 and 40 produce the script "GDTMOB.timepot([10,20,30,40])".
			sb.append("GDTMOB.timepot([" + AdTimePoints.adViewCreateTime + ",");
			sb.append(AdTimePoints.sdkInitTime + ",");
			sb.append(AdTimePoints.fetchAdTime + ",");
			sb.append(AdTimePoints.loadUrlTime + "])");
			adContext.getAdView().LoadJs(sb.toString());
			timepotSent = true;
			SdkLogger.logInfo("javascript", "invoke js end:" + sb.toString());
		}
	}
}
