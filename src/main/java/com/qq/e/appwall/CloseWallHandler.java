/*
 * Finishes the app-wall activity it was given when the page asks to close the wall; with a null
 * activity the call does nothing.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

public final class CloseWallHandler implements UriHandler {
	private AppwallActivity activity;

	protected final void setActivity(AppwallActivity activity) {
		this.activity = activity;
	}

	protected CloseWallHandler(AppwallActivity activity) {
		super();
		LogUtil.logInfo("closehandler:", "init");
		this.activity = activity;
	}

	public void handle(Uri uri, Context context, WebView webview) {
		// Any exception from finish is swallowed, so handling the page message never fails.
		try {
			if (this.activity != null) {
				this.activity.finish();
			}
		} catch (Exception e) {
			return;
		}
	}
}
