package com.qq.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.qq.e.util.SdkLogger;
import com.qq.e.util.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private TestHost host;

    private TestHost start(String config, boolean granted) throws Exception {
        return host = new TestHost(config, granted);
    }

    @After
    public void stop() throws Exception {
        host.server.shutdown();
    }

    private static String page(AdView ad) {
        return shadowOf(ad.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void bannerPageCarriesRequestAndDeviceParams() throws Exception {
        start("{}", true);
        AdView ad = new AdView(host.activity, AdSize.BANNER, "pos1");
        host.activity.setContentView(ad);
        AdRequest req = new AdRequest();
        req.setRefresh(60);
        req.addKeyValues("age", "20");
        req.setTestAd(true);
        ad.fetchAd(req);
        String html = page(ad);
        for (String part : new String[] {"'posid':'pos1'", "'adw':'320'", "'adh':'50'", "'adtype':'mb'",
            "'testad':true", "'rf':'60000'", "'age':'20'", "'an':'" + host.activity.getPackageName() + "'",
            "'sdkv':'1.1'", "'w':'", "'apil':'35'", "<script src=http://static.example/mob/sdk/1.1/sdk.1.js?_=1>"}) {
            assertTrue(part + " in " + html, html.contains(part));
        }
    }

    @Test
    public void withoutPermissionsTheNoticeShows() throws Exception {
        start("{}", false);
        AdView ad = new AdView(host.activity, AdSize.BANNER, "pos1");
        ad.fetchAd(new AdRequest());
        assertTrue(page(ad).contains("请确保应用程序拥有以下权限"));
    }
}
