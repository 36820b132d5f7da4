/*
 * Handles the app-detail message by opening its url query parameter. It first tries the intent
 * action named by the market parameter, if some activity resolves for it, and otherwise falls back
 * to a plain ACTION_VIEW.
 */
package com.qq.ads;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

public final class AppDetailHandler implements UrlHandler {
    public final void handle(Uri uri, BannerAd controller, WebView webView) {
        String url = uri.getQueryParameter("url");
        String marketAction = uri.getQueryParameter("market");
        boolean open = false;
        if (marketAction != null && !marketAction.equals("")) {

            Intent market = new Intent(marketAction, Uri.parse(url));
            market.addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager pm = controller.getContext().getPackageManager();
            // Resolving before starting means the market intent is only launched when an activity
            // exists for it; MATCH_DEFAULT_ONLY limits the match to activities that accept
            // implicit intents.
            ResolveInfo ri = pm.resolveActivity(market, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) {
                controller.getContext().startActivity(market);
                open = true;
            }
        }
        // Reached when market is missing or empty or resolves to nothing; unlike the market path,
        // this start has no resolve check before it.
        if (open == false) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            controller.getContext().startActivity(intent);
        }
    }
}
