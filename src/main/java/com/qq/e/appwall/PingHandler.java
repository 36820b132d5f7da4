/*
 * Sends tracking requests asked for by the page in background threads. Type "1" requests use the
 * method parameter to choose between a form POST and a GET. They are held back while the view is
 * not shown, unless the constructor flag is set. All other types, including a missing type, always
 * send a GET to the url.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Ping处理类
 * 
 */
public final class PingHandler implements UriHandler {

    private boolean adShowToUser;

    /**
     * Any non-empty string sets the flag, e.g. "0" as well as "1". Null or empty clears it.
     */
    public PingHandler(String adShowToUser) {
        if (adShowToUser == null || adShowToUser.length() == 0) {
            this.adShowToUser = false;
        } else {
            this.adShowToUser = true;
        }
    }

    /**
     * Ping
     */
    public void handle(final Uri uri, final Context appContext, final WebView view) {
        String url = uri.getQueryParameter("url");
        if (url == null || "".equals(url)) {
            return;
        }
        String type = uri.getQueryParameter("type");
        if (type == null) {
            type = "0";
        }
        String verb = uri.getQueryParameter("method");
        String body = uri.getQueryParameter("data");
        if (type != null && type.equals("1")) {
            if (adShowToUser) {
                sendPing(verb, url, body);
            } else {
                // When the view is hidden, the url and body are handed to the AppwallWebView to
                // hold. The method parameter is not kept.
                boolean display = view.isShown();
                if (display) {
                    sendPing(verb, url, body);
                } else {
                    ((AppwallWebView) view).setPendingReport(url, body);
                }
            }
        } else {
            PingThread pingThread = new PingThread(url);
            pingThread.start();
        }

    }

    private static void sendPing(String verb, String url, String body) {
        if (verb != null && "post".equalsIgnoreCase(verb)) {
            PostThread post = new PostThread(url, body);
            post.start();
        } else {
            PingThread pingThread = new PingThread(url);
            pingThread.start();
        }
    }
}
