/*
 * Routes navigations in the ad WebView. URLs with the SDK's message scheme and host are echoed
 * back to the page's JavaScript and then dispatched by path to a UrlHandler. Every other URL is
 * handed to the system as an ACTION_VIEW intent. The path-to-handler map is built once in the
 * constructor and shared with BannerAd through setHandlers. Every navigation is consumed, so the
 * WebView never follows a link itself.
 */
package com.qq.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import com.qq.e.util.SdkLogger;

public final class AdWebViewClient extends WebViewClient {

    private BannerAd controller;

    /**
     * Keys are URI paths with the leading slash, as Uri.getPath returns them; values are
     * UrlHandler instances.
     */
    private Map handlers;

    private String currentUrl = "";

    protected AdWebViewClient(BannerAd controller) {
        this.controller = controller;
        handlers = new HashMap();
        handlers.put("/loadurl", new LoadUrlHandler());
        handlers.put("/show", new ResetHandler());
        handlers.put("/hidden", new HideViewHandler());
        handlers.put("/innerbrowser", new OpenAdActivityHandler());
        handlers.put("/appdetail", new AppDetailHandler());
        handlers.put("/popupad", new DownloadDialogHandler());
        handlers.put("/choosebroswer", new ChooseBrowserHandler());
        handlers.put("/download", new DownloadHandler());
        handlers.put("/website", new UrlClickHandler());
        handlers.put("/hide", new CloseHandler());
        handlers.put("/ping", new PingHandler());
        handlers.put("/marktime", new TimePotHandler());
        handlers.put("/destroy", new DestroyHandler());
        handlers.put("/fillparams", new SizeCallbackHandler());
        handlers.put("/appsinfo", new AppsInfoHandler());
        handlers.put("/log", new LogHandler());
        handlers.put("/statusnotify", new StatusHandler());
        // Hands this same map to the controller, so a change made through either one is seen by
        // both.
        controller.setHandlers(handlers);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, final String urlString) {
        boolean valid = false;
        Uri url = Uri.parse(urlString);
        SdkLogger.logDebug(urlString);

        // Opaque URIs such as mailto: skip the scheme check and fall through to the external
        // intent.
        if (url != null && url.isHierarchical()) {
            String scheme = url.getScheme();
            Log.i("admsg", "the schema is:" + scheme);
            valid = scheme.equals("gdtmsg");
        }
        if (valid) {
            String host = url.getAuthority();
            Log.i("admsg", "the host:" + host);
            // getAuthority includes any port or user info, so the host only matches when the URL
            // carries neither.
            valid = host.equals("ads.example");
        } else {
            Log.i("admsg", "not gdtmsg");
        }
        if (valid) {
            // The whole message URL is passed back to the page first, quoted by toJsString, and
            // only then does the native handler run.
            String jsMessage = "javascript:GDTMOB.receiveMessage(" + toJsString(urlString) + ")";
            view.loadUrl(jsMessage);
            String method = url.getPath();
            // A path with no handler is still echoed and consumed, just with no native action.
            UrlHandler handler = (UrlHandler)handlers.get(method);
            if (handler != null) {
                handler.handle(url, controller, view);
            }
            return true;
        }
        // Non-message URLs open outside the WebView; if no activity can take them, the exception
        // is only printed.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(url);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true in every case, so the WebView never loads the URL itself.
        return true;
    }

    private static String toJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || "/:.?=&_-".indexOf(ch) >= 0) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
