/*
 * Routes every navigation in the wall WebView. Links on the gdtmsg scheme with the wall's own
 * authority are echoed to the page's GDTMOB.receiveMessage and then dispatched by path to a
 * UriHandler from the table built in the constructor. All other links are opened outside through
 * an ACTION_VIEW intent. Load errors swap in a local failure page and reset the shared view, so
 * the next open builds the page again.
 */
package com.qq.e.appwall;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.e.appwall.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public final class AppwallWebViewClient extends WebViewClient {

	/**
	 * Keyed by URI path, such as "/download"; each value is a UriHandler created once per client.
	 */
	protected Map handlers;
	private AppwallManager host;

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		boolean isGdtMsg = false;
		Uri uri = Uri.parse(url);
		LogUtil.logDebug(url);
		if (uri != null) {

			if (uri.isHierarchical()) {
				String scheme = uri.getScheme();

				Log.i("admsg",
						"the schema is:"+scheme);

				if (scheme.equals("gdtmsg")) {
					isGdtMsg = true;
				}
			}
		}

		boolean isQqHost = false;
		if (!isGdtMsg) {
			Log.i("admsg", "not gdtmsg");
		} else {
			String host = uri.getAuthority();

			Log.i("admsg",
					"the host:"+host);

			if (host.equals("appwall.example")) {
				isQqHost = true;
			}
		}

		// Both checks must pass: a gdtmsg URL on another authority is sent outside like an
		// ordinary link.
		if (isQqHost) {

			// The page is told first and then the handler runs; a URL with an unknown path is
			// still echoed and consumed. The URL is escaped so it stays inside the quoted
			// argument.
			webview.loadUrl("javascript:GDTMOB.receiveMessage('" + escapeJs(url) + "')");
			String pathStr = uri.getPath();
			UriHandler h = (UriHandler) handlers.get(pathStr);
			if (h != null) {
				h.handle(uri, webview.getContext(), webview);
			}
			return true;
		}
		// NEW_TASK is set because the activity is started from the manager's context, which may
		// not be an activity.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		this.host.getContext().startActivity(intent);
		// Every URL returns true, so the WebView never navigates by itself.
		return true;
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		LogUtil.logInfo("finishiedurl:", url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// The retry link navigates to the reloadpage message, which comes back through
		// shouldOverrideUrlLoading to ReloadHandler.
		String failHTML = "<!doctype html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width,height=device-height,user-scalable=0\"/>"
				+ "<title>广点通移动广告</title>"
				+ "<style>*{margin:0;padding:0}a{text-decoration:none}img{border:none}"
				+ ".screen{position:relative;height:auto;width:auto;font-family:sans-serif}.load-fail{text-align:center;font-size:22px;position:absolute;top:50%;left:50%;margin:-45px 0 0 -39px;z-index:5}"
				+ ".load-fail p{width:108px;text-align:center}.load-fail a{display:block;margin-top:25px;height:40px;width:106px;line-height:40px;background-image:-webkit-linear-gradient(top,#F5F6F7,#D0D7D9);"
				+ "border-width:1px;border-style:solid;border-color:#B7BBBB #B2B5B7 #AEB1B3 #B2B5B7;color:#42454B"
				+ "}</style></head>"
				+ "<body style=\"width:auto;\"><div class=\"screen\" style=\"height:100%;margin-bottom:30px;\">"
				+ "\t<div class=\"load-fail\"><p>载入失败!</p> <a href=\"javascript:document.location.href='gdtmsg://appwall.example/reloadpage'\">重试</a></div>"
				+ "</div></body></html>";
		view.loadDataWithBaseURL("http://appwall.example/", failHTML, "text/html",
				"utf-8", null);
		// Resets the process-wide view, not necessarily the view passed in, so that loadContent
		// builds and loads the page again on the next open.
		AppwallWebView swv = AppwallManager.getSharedWebView();
		swv.appsQueried = false;
		swv.html = null;
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Config values for the handlers are read once, when the client is built.
	 */
	protected AppwallWebViewClient(AppwallManager host) {
		super();
		this.host = host;
		this.handlers = new HashMap();
		this.handlers.put("/ping", new PingHandler(host.getConfig()
				.getAdShowToUser()));
		this.handlers.put(
				"/download",
				new DownloadHandler(host.getConfig().getNoDetectDownload()));
		this.handlers.put("/installapp",
				new DownloadInstallHandler(host.getConfig().isMatchPkg()));
		this.handlers.put("/appsinfo", new AppsInfoHandler());
		this.handlers.put("/startapp", new LaunchAppHandler());
		this.handlers.put("/reloadpage", new ReloadHandler());
		this.handlers.put("/loadurl", new LoadUrlHandler());
		this.handlers.put("/website", new BrowserOpenHandler());

		// The /log route exists only at log level 1.
		if (LogUtil.logLevel == 1) {
			this.handlers.put("/log", new LogHandler());
		}
	}

}
