/*
 * Contract for app-wall code that acts on one page URI, given a Context and the WebView.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public interface UriHandler {
	void handle(Uri uri, Context context, WebView webview);
}
