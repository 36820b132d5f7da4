package com.qq.e.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.qq.e.util.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppwallTest {
    /** A valid APK: the build's own package of the SDK's manifest (package com.qq.e, versionCode 1). */
    private static final File APK = new File("target/resources.ap_");
    private TestHost host;

    private TestHost start(String config) throws Exception {
        // The shared wall view and the download tasks are statics; clearing both gives each test a
        // fresh view and no leftover downloads.
        TestHost.clearStatic(AppwallManager.class, "sharedWebView");
        TestHost.clearStatic(DownloadHandler.class, "tasks");
        return host = new TestHost(config, true);
    }

    /** An app that set these adconfig preferences, then called GdtAppwall.init. */
    private AppwallWebView init(String... prefs) throws Exception {
        start("{}");
        // Arguments are key, value pairs written to adconfig before init, for example
        // init("matchpkg", "1").
        for (int i = 0; i < prefs.length; i += 2) {
            host.activity.getSharedPreferences("adconfig", 0).edit().putString(prefs[i], prefs[i + 1]).commit();
        }
        GdtAppwall.init(host.activity, "wall1");
        return AppwallManager.getSharedWebView();
    }

    @After
    public void stop() throws Exception {
        // Every test calls start, directly or through init, so host is always set here.
        host.server.shutdown();
    }

    private Application app() {
        return host.activity.getApplication();
    }

    private AppwallActivity openWall() {
        GdtAppwall.showAppwall();
        // showAppwall starts the wall from the initializing activity; building the activity from
        // that intent attaches the shared view.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        return Robolectric.buildActivity(AppwallActivity.class, started).setup().get();
    }

    private static boolean send(AppwallWebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static String last(AppwallWebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private static String page(AppwallWebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private String enc(String path) {
        return Uri.encode(host.url(path));
    }

    private Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static File downloaded(String pkg) {
        // The place where the wall expects a downloaded APK:
        // Downloads/gdtmdownload/<pkg>/<pkg>.apk.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "gdtmdownload/" + pkg + "/" + pkg + ".apk");
    }

    private static File place(String pkg) throws Exception {
        File f = downloaded(pkg);
        f.getParentFile().mkdirs();
        // Copies the real APK there, overwriting any earlier copy.
        Files.copy(APK.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    private static void assertInstalls(Intent i, File apk) throws Exception {
        assertEquals("application/vnd.android.package-archive", i.getType());
        // Canonical paths are compared because the intent's path may spell the same file
        // differently.
        assertEquals(apk.getCanonicalPath(), new File(i.getData().getPath()).getCanonicalPath());
    }

    @Test
    public void initStoresTheFetchedConfigAndMakesOneWallView() throws Exception {
        // The appwall section is stored, matchpkg included, while its unknown key and the banner
        // section's adlog are not.
        start("{'appwall':{'jsver':'9','matchpkg':'1','other':'x'},'banner':{'adlog':'1'}}");
        GdtAppwall.init(host.activity, "wall1");
        AppwallWebView view = AppwallManager.getSharedWebView();
        assertNotNull(host.request("/conf"));
        assertTrue(TestHost.await(() -> "9".equals(host.activity.getSharedPreferences("adconfig", 0).getString("jsver", ""))));
        assertEquals("1", host.activity.getSharedPreferences("adconfig", 0).getString("matchpkg", ""));
        assertFalse(host.activity.getSharedPreferences("adconfig", 0).contains("adlog"));
        // A second init, even with another position id, keeps the same shared view.
        GdtAppwall.init(host.activity, "wall2");
        assertSame(view, AppwallManager.getSharedWebView());
        assertTrue(view.client.handlers.keySet().containsAll(java.util.Arrays.asList("/ping", "/download",
            "/installapp", "/appsinfo", "/startapp", "/reloadpage", "/loadurl", "/website", "/log")));
    }

    @Test
    public void initThenShowOpensTheWallPage() throws Exception {
        AppwallWebView view = init("jsver", "9");
        AppwallActivity wall = openWall();
        // The wall's window now holds the shared view, so the view counts as shown.
        assertSame(wall.getWindow().getDecorView(), view.getRootView());
        assertTrue(view.isShown());
        String html = page(view);
        // The page carries the init position id, the wall ad type, SDK 1.2, and the stored jsver 9
        // appended to the script URL.
        for (String part : new String[] {"'posid':'wall1'", "'adtype':'maw'", "'testad':false",
            "'an':'" + host.activity.getPackageName() + "'", "'sdkv':'1.2'", "'apil':'35'",
            "http://cdn.example/sdk/1.2/sdk.js?_=", "&ver=9>"}) {
            assertTrue(part + " in " + html, html.contains(part));
        }
    }

    @Test
    public void otherHostsOpenInANewTask() throws Exception {
        AppwallWebView view = init();
        // A host other than appwall.example is consumed and opened with ACTION_VIEW in a new task,
        // even for a path the wall knows.
        assertTrue(send(view, "gdtmsg://other.example/closewall"));
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("gdtmsg://other.example/closewall", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void closeWallAndBackKey() throws Exception {
        AppwallWebView view = init();
        AppwallActivity wall = openWall();
        send(view, "gdtmsg://appwall.example/closewall");
        assertTrue(wall.isFinishing());

        // The view must be detached from the finished wall before it can be attached again, since
        // a View can have only one parent.
        wall = openWallAgain(view);
        // Pressing back before the page has sent appsinfo is not consumed and finishes the wall.
        assertFalse(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(wall.isFinishing());

        wall = openWallAgain(view);
        send(view, "gdtmsg://appwall.example/appsinfo?apps=a.b&callback=cb");
        // After appsinfo, back is consumed and passed to the page as GAppWall.backNotify, which
        // leaves the wall open.
        assertTrue(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:GAppWall.backNotify()", last(view));
        assertFalse(wall.isFinishing());
    }

    private AppwallActivity openWallAgain(AppwallWebView view) {
        ((android.view.ViewGroup) view.getParent()).removeView(view);
        return openWall();
    }

    @Test
    public void pingsAreSentPostedOrHeldUntilTheWallOpens() throws Exception {
        AppwallWebView view = init();
        // Type 0 pings go out at once as GET.
        send(view, "gdtmsg://appwall.example/ping?url=" + enc("/p0") + "&type=0");
        assertEquals("GET", host.request("/p0").getMethod());
        // A type 1 ping with method=post is held until the wall opens, then sent as a POST with
        // the decoded data as its body.
        send(view, "gdtmsg://appwall.example/ping?url=" + enc("/held") + "&type=1&method=post&data=" + Uri.encode("a=1&b=2"));
        assertNull(host.request("/held", 300));
        openWall();
        RecordedRequest held = host.request("/held");
        assertEquals("POST", held.getMethod());
        assertEquals("a=1&b=2", held.getBody().readUtf8());
        // Once the wall is shown, type 1 pings go out at once. From c=3&flag the body keeps only
        // c=3, because the pair without '=' is dropped.
        send(view, "gdtmsg://appwall.example/ping?url=" + enc("/shown") + "&type=1&method=post&data=" + Uri.encode("c=3&flag"));
        assertEquals("c=3", host.request("/shown").getBody().readUtf8());
    }

    @Test
    public void exposurePingGoesAtOnceWithAdShowToUser() throws Exception {
        // With adshowtouser 1, a type 1 ping needs no open wall.
        AppwallWebView view = init("adshowtouser", "1");
        send(view, "gdtmsg://appwall.example/ping?url=" + enc("/p1") + "&type=1");
        assertEquals("GET", host.request("/p1").getMethod());
    }

    private String downloadMessage(String pkg) {
        return "gdtmsg://appwall.example/download?url=" + enc("/" + pkg + ".apk") + "&pkgname=" + pkg
            + "&dlping=" + enc("/dl") + "&dledping=" + enc("/dled") + "&dlerrping=" + enc("/dlerr");
    }

    /** Runs the download service the wall started; returns the DownloadManager request. */
    private DownloadManager.Request runService(String pkg) {
        Intent service = shadowOf(app()).getNextStartedService();
        // The service intent must name the package in its pkgname extra.
        assertEquals(pkg, service.getStringExtra("pkgname"));
        Robolectric.buildService(AdService.class, service).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(dm).getRequest(DownloadHandler.getTask(pkg).getDownloadId());
    }

    private void complete(DownloadManager.Request request, int status) {
        shadowOf(request).setStatus(status);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        // Draining the main looper lets the SDK's completion receiver run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(String pkg) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the notification has been cancelled.
        return shadowOf(nm).getNotification(DownloadHandler.getTask(pkg).getNotificationId());
    }

    @Test
    public void downloadInstallsNotifiesAndReportsTheInstall() throws Exception {
        AppwallWebView view = init();
        // com.qq.e is the package inside the test APK, so the downloaded file passes the package
        // check.
        String pkg = "com.qq.e";
        send(view, downloadMessage(pkg));
        DownloadManager.Request request = runService(pkg);
        assertEquals(host.url("/com.qq.e.apk"), shadowOf(request).getUri().toString());
        assertNotNull(host.request("/dl"));
        // The test writes the APK to the request's destination itself before reporting success.
        File apk = place(pkg);
        assertEquals(apk.getCanonicalPath(), new File(shadowOf(request).getDestination().getPath()).getCanonicalPath());
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        // Success reports status 1 for the package to the page and opens the installer. It also
        // sends the success ping, stops the service and posts a tap-to-install notification.
        assertEquals("javascript:GAppWall.appStatusNotify({'com.qq.e':1});", last(view));
        assertInstalls(started(), apk);
        assertNotNull(host.request("/dled"));
        assertEquals(AdService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Notification n = notification(pkg);
        assertEquals("点击安装", n.tickerText);

        // tapping the notification opens the installer through the service
        Robolectric.buildService(AdService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 2);
        assertInstalls(started(), apk);

        // the install is reported and its notification removed
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
        // Installation reports status 5 and cancels the package's notification.
        assertEquals("javascript:GAppWall.appStatusNotify({'com.qq.e':5});", last(view));
        assertNull(notification(pkg));
    }

    @Test
    public void failedDownloadNotifiesAndTheNextClickRetries() throws Exception {
        AppwallWebView view = init();
        String pkg = "com.example.bad";
        send(view, downloadMessage(pkg));
        DownloadManager.Request request = runService(pkg);
        send(view, downloadMessage(pkg));
        assertNull("a click while it runs does nothing", shadowOf(app()).getNextStartedService());
        // Another package's download is requested while the first one still runs.
        send(view, downloadMessage("com.example.later"));
        complete(request, DownloadManager.STATUS_FAILED);
        // Failure reports status 3, sends the error ping and posts the failed notification.
        assertEquals("javascript:GAppWall.appStatusNotify({'com.example.bad':3});", last(view));
        assertNotNull(host.request("/dlerr"));
        assertEquals("下载失败", notification(pkg).tickerText);
        complete(runService("com.example.later"), DownloadManager.STATUS_FAILED);
        // After another task fails, the first notification still carries its own package for the
        // retry.
        assertEquals(pkg, shadowOf(notification(pkg).contentIntent).getSavedIntent().getStringExtra("pkgname"));
        send(view, downloadMessage(pkg));
        // A fresh click after the failure enqueues a new request.
        assertTrue(runService(pkg) != request);
    }

    @Test
    public void downloadChecksWhatIsAlreadyDownloaded() throws Exception {
        AppwallWebView view = init();
        // A valid APK that is already present is installed directly, with no download service.
        File apk = place("com.example.valid");
        send(view, downloadMessage("com.example.valid"));
        assertInstalls(started(), apk);
        assertNull(shadowOf(app()).getNextStartedService());

        File broken = downloaded("com.example.broken");
        broken.getParentFile().mkdirs();
        // A three-byte file is not a valid APK: the page gets status 4, the file is deleted and a
        // new download starts.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        send(view, downloadMessage("com.example.broken"));
        assertEquals("javascript:GAppWall.appStatusNotify({'com.example.broken':4});", last(view));
        assertFalse(broken.exists());
        runService("com.example.broken");
    }

    @Test
    public void noDetectDownloadSkipsTheCheck() throws Exception {
        // noDetectDownload 1 skips the check, so even a valid file is downloaded again and no
        // installer opens.
        AppwallWebView view = init("noDetectDownload", "1");
        place("com.example.valid");
        send(view, downloadMessage("com.example.valid"));
        runService("com.example.valid");
        assertNull(started());
    }

    @Test
    public void installAppInstallsWhenPackageAndVersionMatch() throws Exception {
        AppwallWebView view = init();
        File apk = place("com.qq.e");
        // version must equal the APK's versionCode 1; version 2 is answered with
        // GDTMOB.installstatus(false).
        send(view, "gdtmsg://appwall.example/installapp?pkgname=com.qq.e&version=1");
        assertInstalls(started(), apk);
        send(view, "gdtmsg://appwall.example/installapp?pkgname=com.qq.e&version=2");
        assertEquals("javascript:GDTMOB.installstatus(false);", last(view));
        assertNull(started());
        place("com.example.x");
        // Package names containing .. segments open no installer.
        send(view, "gdtmsg://appwall.example/installapp?pkgname=" + Uri.encode("com.example.x/../../gdtmdownload/com.example.x"));
        send(view, "gdtmsg://appwall.example/installapp?pkgname=" + Uri.encode("../gdtmdownload"));
        assertNull("a pkgname that leaves the download folder is refused", started());
    }

    @Test
    public void installAppAlwaysInstallsWithMatchPkg() throws Exception {
        // With matchpkg 1 the version check is skipped.
        AppwallWebView view = init("matchpkg", "1");
        File apk = place("com.qq.e");
        send(view, "gdtmsg://appwall.example/installapp?pkgname=com.qq.e&version=2");
        assertInstalls(started(), apk);
    }

    @Test
    public void appsInfoAnswersPerInfoType() throws Exception {
        AppwallWebView view = init();
        place("com.qq.e");
        // infotype 123 asks for all fields per package; downloadfilever is null when no downloaded
        // file exists.
        send(view, "gdtmsg://appwall.example/appsinfo?apps=com.qq.e,com.example.none&infotype=123&callback=GDTMOB.info");
        assertEquals("javascript:GDTMOB.info([{'pkgname':'com.qq.e','installed':true,'download':true,'downloadfilever':1,'ver':'1'},"
            + "{'pkgname':'com.example.none','installed':false,'download':false,'downloadfilever':null}])", last(view));
        // No infotype means installed only, and infotype 2 means the download fields only.
        send(view, "gdtmsg://appwall.example/appsinfo?apps=com.qq.e&callback=cb");
        assertEquals("javascript:cb([{'pkgname':'com.qq.e','installed':true}])", last(view));
        send(view, "gdtmsg://appwall.example/appsinfo?apps=com.qq.e&infotype=2&callback=cb");
        assertEquals("javascript:cb([{'pkgname':'com.qq.e','download':true,'downloadfilever':1}])", last(view));
        // A callback that is not a plain name is not called; the answer goes through
        // GDTMOB.receiveMessage instead.
        send(view, "gdtmsg://appwall.example/appsinfo?apps=com.qq.e&callback=alert(1)");
        assertTrue(last(view).startsWith("javascript:GDTMOB.receiveMessage("));
    }

    @Test
    public void startAppLaunchesOrFails() throws Exception {
        AppwallWebView view = init();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.game";
        info.activityInfo.name = "com.example.game.Main";
        // Registers a launcher activity so the package manager can resolve com.example.game's main
        // intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, info);
        send(view, "gdtmsg://appwall.example/startapp?pkgname=com.example.game");
        assertEquals("com.example.game.Main", started().getComponent().getClassName());
        // A package that cannot be resolved gets GDTMOB.failOnStart.
        send(view, "gdtmsg://appwall.example/startapp?pkgname=com.example.none");
        assertEquals("javascript:GDTMOB.failOnStart();", last(view));
    }

    @Test
    public void loadErrorShowsTheFailurePageAndRetryReloads() throws Exception {
        AppwallWebView view = init();
        openWall();
        // The _= value varies per load, so it is stripped before pages are compared.
        String wallPage = page(view).replaceAll("_=[0-9.]+", "");
        // A load error replaces the page with a failure page whose retry link sends reloadpage.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", "http://appwall.example");
        assertTrue(page(view).contains("gdtmsg://appwall.example/reloadpage'\">重试</a>"));
        send(view, "gdtmsg://appwall.example/reloadpage");
        assertEquals(wallPage, page(view).replaceAll("_=[0-9.]+", ""));
        // After another error, reopening the wall also restores the wall page.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", "http://appwall.example");
        ((android.view.ViewGroup) view.getParent()).removeView(view);
        openWall();
        assertEquals(wallPage, page(view).replaceAll("_=[0-9.]+", ""));
    }

    @Test
    public void loadUrlWebsiteAndLog() throws Exception {
        AppwallWebView view = init();
        // loadurl loads the decoded address. website targets the named browser or, without one,
        // opens a plain view. log writes info under the adwebview log: tag.
        send(view, "gdtmsg://appwall.example/loadurl?url=" + enc("/more"));
        assertEquals(host.url("/more"), last(view));
        send(view, "gdtmsg://appwall.example/website?url=" + enc("/w") + "&browser=com.example.b:com.example.b.Main");
        Intent i = started();
        assertEquals(host.url("/w"), i.getDataString());
        assertEquals(new ComponentName("com.example.b", "com.example.b.Main"), i.getComponent());
        send(view, "gdtmsg://appwall.example/website?url=" + enc("/w2"));
        assertEquals(host.url("/w2"), started().getDataString());
        send(view, "gdtmsg://appwall.example/log?info=hi");
        assertEquals("hi", ShadowLog.getLogsForTag("adwebview log:").get(0).msg);
    }
}
