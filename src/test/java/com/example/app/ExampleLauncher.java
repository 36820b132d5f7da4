/*
 * Drives ExampleActivity end to end in Robolectric, with a local MockWebServer standing in for the
 * config server. It builds the banner page, waits for the fetched config to be stored, then opens
 * the app wall through the button. Each stage prints what the SDK produced, pulled out of the
 * loaded HTML with regular expressions.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qq.e.appwall.AppwallActivity;
import com.qq.e.util.TestHost;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity with Robolectric as its Android host and prints what the SDK did.
 * Not a test (it asserts nothing): run it with {@code mvn -q test -Dtest=ExampleLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, whatever its path, gets the same config, which has a banner
                // section and an appwall section.
                return new MockResponse().setBody("{\"banner\":{\"jsver\":\"3\",\"adshowtouser\":\"1\"},"
                    + "\"appwall\":{\"matchpkg\":\"1\",\"noDetectDownload\":\"0\"}}");
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Without these permissions the banner shows its permission notice instead of the ad page.
        shadowOf(app).grantPermissions(TestHost.PERMISSIONS);
        SharedPreferences prefs = app.getSharedPreferences("adconfig", 0);
        // The config URL must be stored before the activity is built, because its onCreate already
        // fetches the banner and inits the wall.
        prefs.edit().putString("confurl", server.url("/version.js").toString()).commit();

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The banner's WebView is the AdView's first child.
        String banner = shadowOf((WebView) activity.adView.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        System.out.println("banner GDTMOBDATA: " + find(banner, "window\\['GDTMOBDATA'\\] = (\\{.*?\\});"));
        System.out.println("banner script URL: " + find(banner, "<script src=(\\S+)></script>"));

        // Config is stored asynchronously. adshowtouser comes from the banner section and matchpkg
        // from the appwall section, so seeing both keys means both sections landed.
        TestHost.await(() -> prefs.contains("adshowtouser") && prefs.contains("matchpkg"));
        // TreeMap sorts the keys so the printout is stable.
        System.out.println("stored config: " + new TreeMap<String, Object>(prefs.getAll()));

        activity.wallButton.performClick();
        Intent wallIntent = shadowOf(activity).getNextStartedActivity();
        Activity wall = Robolectric.buildActivity(AppwallActivity.class, wallIntent).setup().get();
        // The wall's content view is a layout whose first child is the shared WebView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        String wallPage = shadowOf((WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        System.out.println("wall posid: " + find(wallPage, "'posid':'([^']*)'"));
        server.shutdown();
    }

    /**
     * Returns the first capture group of the first match, or null when nothing matches.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
