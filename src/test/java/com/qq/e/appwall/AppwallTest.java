package com.qq.e.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qq.e.util.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppwallTest {
    private TestHost host;

    /** The wall's web view is shared for the process; each test starts as a new process would. */
    private TestHost start(String config) throws Exception {
        TestHost.clearStatic(AppwallManager.class, "sharedWebView");
        TestHost.clearStatic(DownloadHandler.class, "tasks");
        return host = new TestHost(config, true);
    }

    @After
    public void stop() throws Exception {
        host.server.shutdown();
    }

    private AppwallActivity openWall() {
        GdtAppwall.showAppwall();
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        return Robolectric.buildActivity(AppwallActivity.class, started).setup().get();
    }

    @Test
    public void initThenShowOpensTheWallPage() throws Exception {
        start("{}");
        GdtAppwall.init(host.activity, "wall1");
        AppwallActivity wall = openWall();
        AppwallWebView view = AppwallManager.getSharedWebView();
        assertSame(wall.getWindow().getDecorView(), view.getRootView());
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        for (String part : new String[] {"'posid':'wall1'", "'adtype':'maw'", "'testad':false",
            "'an':'" + host.activity.getPackageName() + "'", "'sdkv':'1.2'", "http://cdn.example/sdk/1.2/sdk.js?_="}) {
            assertTrue(part + " in " + html, html.contains(part));
        }
    }

    @Test
    public void initStoresTheFetchedAppwallConfig() throws Exception {
        start("{'appwall':{'jsver':'9','matchpkg':'1'},'banner':{'jsver':'5'}}");
        GdtAppwall.init(host.activity, "wall1");
        assertNotNull(host.request("/conf"));
        assertTrue(TestHost.await(() -> "9".equals(host.activity.getSharedPreferences("adconfig", 0).getString("jsver", ""))));
        assertEquals("1", host.activity.getSharedPreferences("adconfig", 0).getString("matchpkg", ""));
    }
}
