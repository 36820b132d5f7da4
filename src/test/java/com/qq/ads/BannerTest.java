package com.qq.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qq.e.util.AdTimePoints;
import com.qq.e.util.CommonUtil;
import com.qq.e.util.DeviceInfo;
import com.qq.e.util.SdkLogger;
import com.qq.e.util.TestHost;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Set by start and shut down in stop; stays null in tests that never build a host.
     */
    private TestHost host;

    private TestHost start(String config, boolean granted) throws Exception {
        // DownloadHandler's static tasks survive from test to test, so they are cleared before
        // each host; the download tests depend on there being no earlier task for the same
        // package.
        TestHost.clearStatic(DownloadHandler.class, "tasks");
        return host = new TestHost(config, granted);
    }

    @After
    public void stop() throws Exception {
        // refreshIsBoundedUnlessLogging builds no host, so there may be nothing to shut down.
        if (host != null) {
            host.server.shutdown();
        }
    }

    /**
     * HTML handed to the WebView's last loadDataWithBaseURL, which is the generated banner page.
     */
    private static String page(AdView ad) {
        return shadowOf(ad.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Last URL given to loadUrl, which also records the javascript: calls made back into the page.
     */
    private static String last(AdView ad) {
        return shadowOf(ad.getWebView()).getLastLoadedUrl();
    }

    /** A banner the app has laid out and fetched, in a granted app. */
    private AdView banner(AdSize size, boolean attached) throws Exception {
        // Reuses a host that a test already started with its own config; otherwise starts one with
        // an empty config and permissions granted.
        if (host == null) {
            start("{}", true);
        }
        AdView ad = new AdView(host.activity, size, "pos1");
        // Attaching makes the view shown, which exposure pings and fillparams callbacks wait for.
        if (attached) {
            host.activity.setContentView(ad);
        }
        ad.fetchAd(new AdRequest());
        TestHost.await(() -> true);
        return ad;
    }

    /** A message from the ad page, delivered as the WebView delivers it. */
    private static boolean send(AdView ad, String url) {
        // Calls the client's shouldOverrideUrlLoading directly; true means the SDK consumed the
        // URL instead of letting the WebView navigate.
        WebView wv = ad.getWebView();
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private String enc(String path) {
        // Uri.encode turns ':' and '/' into escapes, so a full mock-server address survives as a
        // single query parameter value.
        return Uri.encode(host.url(path));
    }

    private Application app() {
        return host.activity.getApplication();
    }

    private Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void draw(AdView ad) {
        // Draws into a 10x10 bitmap only to run the view's draw path, which the exposure and
        // fillparams tests use to release held work once the view is shown.
        ad.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void bannerPageCarriesRequestAndDeviceParams() throws Exception {
        start("{}", true);
        // Clears the cached device id hash so that the fake id set next is the one hashed; the
        // page must carry only its lowercase MD5.
        TestHost.clearStatic(DeviceInfo.class, "deviceIdMd5");
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        AdView ad = new AdView(host.activity, AdSize.BANNER, "pos1");
        host.activity.setContentView(ad);
        AdRequest req = new AdRequest();
        // 60 seconds must appear in the page as 'rf':'60000'.
        req.setRefresh(60);
        req.addKeyValues("age", "20");
        // The apostrophe must arrive escaped as it\'s inside the single-quoted page data.
        req.addKeyValues("name", "it's");
        req.setTestAd(true);
        ad.fetchAd(req);
        String html = page(ad);
        for (String part : new String[] {"'posid':'pos1'", "'adw':'320'", "'adh':'50'", "'adtype':'mb'",
            "'testad':true", "'rf':'60000'", "'age':'20'", "'name':'it\\'s'",
            "'did':'" + CommonUtil.md5("860000000000001").toLowerCase() + "'", "'an':'" + host.activity.getPackageName() + "'",
            "'sdkv':'1.1'", "'w':'", "'apil':'35'", "<script src=http://static.example/mob/sdk/1.1/sdk.1.js?_=1>"}) {
            assertTrue(part + " in " + html, html.contains(part));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the raw device id is logged", String.valueOf(item.msg).contains("860000000000001"));
        }
    }

    @Test
    public void withoutPermissionsTheNoticeShows() throws Exception {
        start("{}", false);
        AdView ad = new AdView(host.activity, AdSize.BANNER, "pos1");
        ad.fetchAd(new AdRequest());
        // Without permissions the page carries the permission notice, and the view stays visible
        // so the notice can be seen.
        assertTrue(page(ad).contains("请确保应用程序拥有以下权限"));
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void smartBannerIsScreenWideAndBannerHigh() throws Exception {
        AdView ad = banner(AdSize.SMART_BANNER, true);
        int width = DeviceInfo.getScreenWidth(host.activity);
        // The smart banner reports the screen width as adw, with a banner-high adh of 50.
        assertTrue(page(ad).contains("'adw':'" + width + "','pubid':'pos1','posid':'pos1','adh':'50','adtype':'smart_banner'"));
        float density = host.activity.getResources().getDisplayMetrics().density;
        // Measured sizes scale by density: at width 360 and density 2 the WebView measures 720 by
        // 100 pixels.
        assertEquals((int) (width * density), ad.getWebView().getMeasuredWidth());
        assertEquals((int) (50 * density), ad.getWebView().getMeasuredHeight());
        // Even an unspecified height spec keeps the fixed height of 50 units.
        ad.getWebView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals((int) (50 * density), ad.getWebView().getMeasuredHeight());
    }

    @Test
    public void refreshIsBoundedUnlessLogging() {
        AdRequest req = new AdRequest();
        assertEquals("the default is in milliseconds too", 30000, req.getRefresh());
        // Seconds go in and milliseconds come out: 10 is raised to the 30000 floor, 0 stays 0, 200
        // is capped at 120000 and 45 passes through as 45000.
        int[][] cases = {{10, 30000}, {0, 0}, {200, 120000}, {45, 45000}};
        for (int[] c : cases) {
            req.setRefresh(c[0]);
            assertEquals(c[1], req.getRefresh());
        }
        // With debugLevel 1 the floor is skipped. The level is read during setRefresh, because
        // after it is reset to 0 getRefresh still returns 10000. The reset also keeps the static
        // from leaking into other tests.
        SdkLogger.debugLevel = 1;
        req.setRefresh(10);
        SdkLogger.debugLevel = 0;
        assertEquals(10000, req.getRefresh());
    }

    @Test
    public void configIsFetchedStoredAndUsed() throws Exception {
        // The config carries both sections, but the banner stores only its own, so jsver becomes 7
        // rather than 9 and the unknown key other is dropped.
        start("{'banner':{'jsver':'7','adlog':'1','other':'x'},'appwall':{'jsver':'9'}}", true);
        banner(AdSize.BANNER, false);
        assertNotNull(host.request("/conf"));
        // The config is stored asynchronously, so the test waits for jsver to appear.
        assertTrue(TestHost.await(() -> "7".equals(host.activity.getSharedPreferences("adconfig", 0).getString("jsver", ""))));
        assertFalse(host.activity.getSharedPreferences("adconfig", 0).contains("other"));
        AdView next = banner(AdSize.BANNER, false);
        // The second fetch reads the stored config: adlog 1 turns on SDK logging, and jsver 7 is
        // appended to the script URL.
        assertEquals(1, SdkLogger.debugLevel);
        assertTrue(page(next).contains("&ver=7></script>"));
        // Changing the stored adlog directly shows that the log level follows the preference at
        // each fetch.
        host.activity.getSharedPreferences("adconfig", 0).edit().putString("adlog", "0").commit();
        banner(AdSize.BANNER, false);
        assertEquals(0, SdkLogger.debugLevel);
    }

    @Test
    public void listenerReceivesStatus() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        List<String> got = new ArrayList<String>();
        // A method reference serves as the AdListener and collects each status.
        ad.setAdListener(got::add);
        send(ad, "gdtmsg://ads.example/statusnotify?status=2");
        assertEquals("[2]", got.toString());
    }

    @Test
    public void otherHostsAndSchemesOpenInAView() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        // A gdtmsg host other than ads.example, and any non-gdtmsg URL, is consumed and handed to
        // ACTION_VIEW unchanged.
        for (String url : new String[] {"gdtmsg://other.example/hide", "http://site.example/a?b=1"}) {
            assertTrue(send(ad, url));
            Intent i = started();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // From here on, starting an unresolvable activity throws, yet the unhandled scheme must
        // still be consumed without hiding the ad.
        shadowOf(app()).checkActivities(true);
        assertTrue("a link nothing opens", send(ad, "nothing://site.example/a"));
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void loadUrlShowHideAndHidden() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        // The loadurl parameter is decoded before loading, so last returns the plain mock-server
        // address.
        send(ad, "gdtmsg://ads.example/loadurl?url=" + enc("/landing"));
        assertEquals(host.url("/landing"), last(ad));
        // hide and show toggle the AdView itself between GONE and VISIBLE, while hidden makes only
        // the inner WebView INVISIBLE.
        send(ad, "gdtmsg://ads.example/hide");
        assertEquals(View.GONE, ad.getVisibility());
        send(ad, "gdtmsg://ads.example/show");
        assertEquals(View.VISIBLE, ad.getVisibility());
        send(ad, "gdtmsg://ads.example/hidden");
        assertEquals(View.INVISIBLE, ad.getWebView().getVisibility());
    }

    @Test
    public void destroyPingsHidesAndClears() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        send(ad, "gdtmsg://ads.example/destroy?url=" + enc("/gone"));
        assertNotNull(host.request("/gone"));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("<html></html>", page(ad));
    }

    @Test
    public void innerBrowserShowsTheUrl() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        send(ad, "gdtmsg://ads.example/innerbrowser?url=" + enc("/inner"));
        // innerbrowser opens AdActivity through an intent from the activity. Building that
        // activity from the same intent shows the decoded URL loaded in its WebView, which is the
        // sole content child.
        Intent i = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), i.getComponent().getClassName());
        AdActivity browser = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        WebView wv = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(host.url("/inner"), shadowOf(wv).getLastLoadedUrl());
    }

    private void addActivity(String name, String action, String scheme, boolean browsable) {
        // The package is the name up to its last dot, so com.example.market.Plain belongs to
        // com.example.market.
        ComponentName cn = new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is always added because implicit startActivity only resolves to filters
        // that carry it; BROWSABLE is the switch the market test varies.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (browsable) {
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void appDetailOpensTheMarketWhenItResolves() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        String msg = "gdtmsg://ads.example/appdetail?url=" + Uri.encode("market://details?id=a.b") + "&market=com.example.MARKET";
        send(ad, msg);
        // With no activity for that action, the URL is opened with plain ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.activity).getNextStartedActivity().getAction());
        addActivity("com.example.market.Plain", "com.example.MARKET", "market", false);
        send(ad, msg);
        assertEquals("only a browsable activity is opened from the page", Intent.ACTION_VIEW,
            shadowOf(host.activity).getNextStartedActivity().getAction());
        addActivity("com.example.market.Market", "com.example.MARKET", "market", true);
        send(ad, msg);
        assertEquals("com.example.MARKET", shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void browsersOpenTheUrl() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        // choosebroswer starts a view of the decoded url.
        send(ad, "gdtmsg://ads.example/choosebroswer?url=" + enc("/c"));
        assertEquals(host.url("/c"), shadowOf(host.activity).getNextStartedActivity().getDataString());
        // browser=package:class makes website target that exact component.
        send(ad, "gdtmsg://ads.example/website?url=" + enc("/w") + "&browser=com.example.browser:com.example.browser.Main");
        Intent i = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(host.url("/w"), i.getDataString());
        assertEquals(new ComponentName("com.example.browser", "com.example.browser.Main"), i.getComponent());
        send(ad, "gdtmsg://ads.example/website?url=" + enc("/w2"));
        assertEquals(host.url("/w2"), started().getDataString());
        // With resolution checked, a browser component that does not exist falls back to whatever
        // handles http, here the registered com.example.web.Browser.
        addActivity("com.example.web.Browser", Intent.ACTION_VIEW, "http", false);
        shadowOf(app()).checkActivities(true);
        send(ad, "gdtmsg://ads.example/website?url=" + enc("/w3") + "&browser=com.example.gone:com.example.gone.Main");
        i = started();
        assertEquals(host.url("/w3"), i.getDataString());
        assertEquals("com.example.web.Browser", i.getComponent().getClassName());
    }

    @Test
    public void popupOffersDownloadAndDetails() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        // The detail URL carries its own query with '&', so it must be encoded to stay a single
        // parameter.
        String detail = host.url("/detail?x=1&y=2");
        send(ad, "gdtmsg://ads.example/popupad?title=App&pkgname=com.example.pop&detailurl=" + Uri.encode(detail)
            + "&downloadurl=" + Uri.encode(host.url("/pop.apk?v=3")));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("下载,详情,取消", String.join(",", dialog.getItems()));
        // Item 1 opens the detail page. Item 0 starts the download service for pkgname, and the
        // task keeps the apk URL including its ?v=3 query.
        dialog.clickOnItem(1);
        assertEquals(detail, shadowOf(host.activity).getNextStartedActivity().getDataString());
        dialog.clickOnItem(0);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("com.example.pop", service.getStringExtra("pkgname"));
        assertEquals(host.url("/pop.apk?v=3"), DownloadHandler.getTask("com.example.pop").getUrl());
    }

    private String downloadMessage(String pkg) {
        // Each address is encoded; dlping, dledping and dlerrping are the start, success and
        // failure pings, as the download tests confirm.
        return "gdtmsg://ads.example/download?url=" + enc("/" + pkg + ".apk") + "&pkgname=" + pkg
            + "&dlping=" + enc("/dl") + "&dledping=" + enc("/dled") + "&dlerrping=" + enc("/dlerr");
    }

    /** Runs the started download service; returns the DownloadManager request it enqueued. */
    private DownloadManager.Request runService(Intent intent, String pkg) {
        // Runs the service as the system would for one start command with id 1, then looks up the
        // request it enqueued by the task's download id.
        Robolectric.buildService(AdService.class, intent).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(dm).getRequest(DownloadHandler.getTask(pkg).getDownloadId());
    }

    private void complete(DownloadManager.Request request, int status) {
        // Sets the request's outcome, broadcasts the completion with its id, and drains the main
        // looper so the SDK's receiver runs before the test continues.
        shadowOf(request).setStatus(status);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Notification notification(String pkg) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(DownloadHandler.getTask(pkg).getNotifyId());
    }

    @Test
    public void downloadInstallsAndNotifies() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        send(ad, downloadMessage("com.example.ok"));
        DownloadManager.Request request = runService(shadowOf(app()).getNextStartedService(), "com.example.ok");
        assertEquals(host.url("/com.example.ok.apk"), shadowOf(request).getUri().toString());
        String dest = shadowOf(request).getDestination().getPath();
        // The destination is Download/gdtmdownload/<pkg>/<pkg>; the /+ tolerates a doubled
        // separator before gdtmdownload.
        assertTrue(dest, dest.matches(".*/Download/+gdtmdownload/com.example.ok/com.example.ok"));
        // The start ping goes out as soon as the download is enqueued.
        assertNotNull(host.request("/dl"));
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        // On success the installer opens on the downloaded file and the success ping goes out. The
        // service then stops itself and posts a tap-to-install notification.
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(shadowOf(request).getDestination(), install.getData());
        assertNotNull(host.request("/dled"));
        assertEquals(AdService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Notification n = notification("com.example.ok");
        assertEquals("点击安装", n.tickerText);
        // The notification's content intent restarts the service with a second start id, which
        // opens the installer on the same file again.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildService(AdService.class, tap).create().startCommand(0, 2);
        assertEquals(install.getData(), started().getData());
    }

    @Test
    public void failedDownloadNotifiesAndRestarts() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        String msg = downloadMessage("com.example.bad");
        send(ad, msg);
        Intent service = shadowOf(app()).getNextStartedService();
        DownloadManager.Request request = runService(service, "com.example.bad");
        send(ad, msg);
        assertNull("a second click while it runs does nothing", shadowOf(app()).getNextStartedService());
        // A different package still starts its own service, which is held until after the failure.
        send(ad, downloadMessage("com.example.later"));
        Intent later = shadowOf(app()).getNextStartedService();
        // Failure sends the error ping and posts a download-failed notification.
        complete(request, DownloadManager.STATUS_FAILED);
        assertNotNull(host.request("/dlerr"));
        Notification n = notification("com.example.bad");
        assertEquals("下载失败", n.tickerText);
        // Another task fails in between, and the earlier notification's intent must still restart
        // com.example.bad.
        complete(runService(later, "com.example.later"), DownloadManager.STATUS_FAILED);
        // Tapping the failed notification enqueues a new request for the same URI.
        DownloadManager.Request again = runService(shadowOf(n.contentIntent).getSavedIntent(), "com.example.bad");
        assertTrue(again != request);
        assertEquals(shadowOf(request).getUri(), shadowOf(again).getUri());
        complete(again, DownloadManager.STATUS_FAILED);
        // After a further failure, a fresh click starts the service again.
        send(ad, msg);
        assertEquals("com.example.bad", shadowOf(app()).getNextStartedService().getStringExtra("pkgname"));
    }

    @Test
    public void exposurePingWaitsUntilShown() throws Exception {
        AdView ad = banner(AdSize.BANNER, false);
        // A type 0 ping is sent at once, even while the banner is not attached.
        send(ad, "gdtmsg://ads.example/ping?url=" + enc("/click") + "&type=0");
        assertNotNull(host.request("/click"));
        // A type 1 ping is held. Nothing arrives within 300 ms, nor after a draw while detached;
        // it arrives only after the view is attached, shown and drawn.
        send(ad, "gdtmsg://ads.example/ping?url=" + enc("/expose") + "&type=1");
        assertNull(host.request("/expose", 300));
        draw(ad);
        assertNull("drawn while hidden", host.request("/expose", 300));
        host.activity.setContentView(ad);
        TestHost.await(() -> ad.isShown());
        draw(ad);
        assertNotNull(host.request("/expose"));
    }

    @Test
    public void exposurePingGoesAtOnceWithAdShowToUser() throws Exception {
        start("{}", true);
        // The preference is stored before the banner is built, so adshowtouser 1 is in effect for
        // its fetch and the type 1 ping then needs no display.
        host.activity.getSharedPreferences("adconfig", 0).edit().putString("adshowtouser", "1").commit();
        AdView ad = banner(AdSize.BANNER, false);
        send(ad, "gdtmsg://ads.example/ping?url=" + enc("/expose") + "&type=1");
        assertNotNull(host.request("/expose"));
    }

    @Test
    public void markTimeSendsTheRecordedTimesOnce() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        send(ad, "gdtmsg://ads.example/loadurl?url=" + enc("/landing"));
        // marktime calls GDTMOB.timepot with the creation, SDK init, fetch and loadUrl times in
        // that order, each no earlier than the one before.
        send(ad, "gdtmsg://ads.example/marktime");
        long[] t = {AdTimePoints.adViewCreateTime, AdTimePoints.sdkInitTime, AdTimePoints.fetchAdTime, AdTimePoints.loadUrlTime};
        assertEquals("javascript:GDTMOB.timepot([" + t[0] + "," + t[1] + "," + t[2] + "," + t[3] + "])", last(ad));
        assertTrue(t[0] > 0 && t[0] <= t[1] && t[1] <= t[2] && t[2] <= t[3]);
        // The times are sent only once; a second marktime gets GDTMOB.receiveMessage instead.
        send(ad, "gdtmsg://ads.example/marktime");
        assertTrue(last(ad).startsWith("javascript:GDTMOB.receiveMessage("));
    }

    @Test
    public void fillParamsCallsBackOnceShown() throws Exception {
        AdView ad = banner(AdSize.BANNER, false);
        // Until the view is shown and drawn, neither callback runs and the last call is
        // GDTMOB.receiveMessage; afterwards the plain callback GDTMOB.fill receives the
        // parameters.
        send(ad, "gdtmsg://ads.example/fillparams?callback=alert(1)//");
        send(ad, "gdtmsg://ads.example/fillparams?callback=GDTMOB.fill");
        assertTrue(last(ad).startsWith("javascript:GDTMOB.receiveMessage("));
        host.activity.setContentView(ad);
        TestHost.await(() -> ad.isShown());
        draw(ad);
        String js = last(ad);
        // The parameter object ends with the rendered size, 320 by 50 for a banner.
        assertTrue(js, js.startsWith("javascript:GDTMOB.fill({") && js.endsWith("'rw':320,'rh':50});"));
        assertTrue(js, js.contains("'so':'p'") && js.contains("'nolbs':1"));
    }

    @Test
    public void appsInfoCallsBackWithInstalledAndSize() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        String pkg = host.activity.getPackageName();
        send(ad, "gdtmsg://ads.example/appsinfo?apps=" + pkg);
        // Without a callback parameter the answer goes to GDTMOB.appsinfo. Each package maps to
        // whether it is installed, followed by the rendered size.
        assertEquals("javascript:GDTMOB.appsinfo([{'" + pkg + "':true}],{'rw':320,'rh':50});", last(ad));
        send(ad, "gdtmsg://ads.example/appsinfo?apps=com.example.none&callback=cb");
        assertEquals("javascript:cb([{'com.example.none':false}],{'rw':320,'rh':50});", last(ad));
    }

    @Test
    public void logMessagesAndInstallsAreLogged() throws Exception {
        AdView ad = banner(AdSize.BANNER, true);
        // Logging is on only around these calls and is reset before asserting, so the static level
        // cannot leak if an assertion fails.
        SdkLogger.debugLevel = 1;
        send(ad, "gdtmsg://ads.example/log?info=hello");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
        // The install receivers the SDK registered are invoked directly with a package-added
        // intent.
        for (android.content.BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(added)) {
            r.onReceive(app(), added);
        }
        SdkLogger.debugLevel = 0;
        assertEquals("hello", ShadowLog.getLogsForTag("adweblog:").get(0).msg);
        assertEquals("com.example.new", ShadowLog.getLogsForTag("log when install ").get(0).msg);
    }

    /** An app's AdView that reports its exposure. */
    static final class ExposedAdView extends AdView {
        ExposedAdView(android.app.Activity activity) {
            super(activity, AdSize.BANNER, "pos1");
        }

        /**
         * Exposes the protected onAdExposed hook to the test.
         */
        void exposed() {
            onAdExposed();
        }
    }

    @Test
    public void exposureSendsTheSpeedReportUnlessShown() throws Exception {
        start("{}", true);
        MockWebServer speed = new MockWebServer();
        // A second server is bound to port 80 to catch the speed report.
        speed.start(80);
        try {
            ExposedAdView ad = new ExposedAdView(host.activity);
            host.activity.setContentView(ad);
            ad.fetchAd(new AdRequest());
            send(ad, "gdtmsg://ads.example/loadurl?url=" + enc("/landing"));
            ad.exposed();
            String path = speed.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS).getPath();
            // Fields 1 and 2 are the loadUrl and exposure times relative to the fetch: fetch at
            // 1000, loadUrl at 1250 and exposure at 1400 give 1=250&2=400.
            assertEquals("/cgi-bin/r.cgi?flag1=175&flag2=379&flag3=2&1=" + (AdTimePoints.loadUrlTime - AdTimePoints.fetchAdTime)
                + "&2=" + (AdTimePoints.exposeTime - AdTimePoints.fetchAdTime), path);
            // After the page sends show, a further exposure sends no report.
            send(ad, "gdtmsg://ads.example/show");
            ad.exposed();
            assertNull(speed.takeRequest(300, java.util.concurrent.TimeUnit.MILLISECONDS));
        } finally {
            speed.shutdown();
        }
    }
}
