package com.qq.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.DeviceInfo2;
import com.qq.e.util.SdkLogger;

/**
 * 调用广告页面的GDTMOB.timepot方法。
 */
public final class TimePotHandler implements UrlHandler {
	private boolean timepotSent = false;

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		SdkLogger.logInfo("javascript", "invoke js begin");
		if (!timepotSent) {
			StringBuilder sb = new StringBuilder();
			sb.append("GDTMOB.timepot([" + DeviceInfo2.adViewCreateTime + ",");
			sb.append(DeviceInfo2.sdkInitTime + ",");
			sb.append(DeviceInfo2.fetchAdTime + ",");
			sb.append(DeviceInfo2.loadUrlTime + "])");
			adContext.getAdView().LoadJs(sb.toString());
			timepotSent = true;
			SdkLogger.logInfo("javascript", "invoke js end:" + sb.toString());
		}
	}
}
