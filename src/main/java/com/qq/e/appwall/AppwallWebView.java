/*
 * WebView that hosts the app wall. It wires in the message-routing client, enables JavaScript,
 * fills the host's parameters, and builds and loads the page once, loading again only after html
 * is reset. It also holds one pending report, which flushPendingReport sends on a PostThread.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.qq.e.appwall.util.LogUtil;

public final class AppwallWebView extends WebView {
	private AppwallManager host;
	protected boolean appsQueried;
	protected String html;
	private boolean pendingReport;
	private String pendingPosId;
	private String pendingParam;
	protected AppwallWebViewClient client;

	/**
	 * The flag is cleared under the lock before the thread starts, so a second flush finds nothing
	 * to send.
	 */
	protected final void flushPendingReport() {
		if (pendingReport) {
			synchronized (this) {
				pendingReport = false;
			}
			new PostThread(pendingPosId, pendingParam).start();
		}
	}

	/**
	 * Only the latest posId and param are kept; an earlier unsent report is replaced.
	 */
	protected final void setPendingReport(String posId, String param) {
		synchronized (this) {
			pendingReport = true;
		}
		pendingPosId = posId;
		pendingParam = param;
	}
	@SuppressWarnings("deprecation")
	protected AppwallWebView(Context context, AppwallManager host) {
		super(context);
		if(this.client==null){
			this.client = new AppwallWebViewClient(host);
		}
		this.host = host;
		this.setWebViewClient(this.client);
		
		WebSettings webSetting = this.getSettings();
		webSetting.setSupportMultipleWindows(false);
		webSetting.setSaveFormData(false);
		webSetting.setSavePassword(false);
		webSetting.setJavaScriptEnabled(true);
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		// At log level 1, page and app caching are turned off.
		if (LogUtil.logLevel == 1) {
			webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSetting.setAppCacheEnabled(false);
		}
		// Must run before loadContent, since buildHtml embeds these params.
		this.host.fillParams();
	}

	/**
	 * html doubles as the loaded flag: onReceivedError sets it to null so the next call rebuilds
	 * and reloads. The http base URL on the wall's host gives the page that origin.
	 */
	protected final void loadContent() {
		if (html == null) {
			html = host.buildHtml();
			this.loadDataWithBaseURL("http://appwall.example", html,
					"text/html", "utf-8", null);
		}
	}

}
