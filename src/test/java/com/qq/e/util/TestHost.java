/*
 * Builds a Robolectric test environment: an Activity, optionally granted the listed permissions,
 * and a MockWebServer that returns the given config for paths starting with /conf and an empty
 * body everywhere else. The constructor starts the server and stores its /conf URL under confurl
 * in the adconfig preferences, so it must run before url or request. Tests then poll for outgoing
 * requests with request and drain the main looper with await.
 */
package com.qq.e.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;

/** The app's part in tests: an Activity, its permissions, and a local server for config and pings. */
public final class TestHost {
    public static final String[] PERMISSIONS = {"android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"};

    public final MockWebServer server = new MockWebServer();
    public final Activity activity;

    /** Serves config at /conf, answers 200 elsewhere, and points confurl at it. */
    public TestHost(final String config, boolean granted) throws Exception {
        SdkLogger.debugLevel = 0;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path starting with /conf, such as /config, gets the config, and MockResponse
                // answers with its default status of 200.
                return new MockResponse().setBody(request.getPath().startsWith("/conf") ? config : "");
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        // commit writes synchronously, so the URL is stored before the code under test reads it.
        activity.getSharedPreferences("adconfig", 0).edit().putString("confurl", url("/conf")).commit();
    }

    /** Static state lives as long as the app's process: each test starts as a new process would. */
    public static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A Map is emptied in place, keeping the same instance that other code already holds; any
        // other field is set to null.
        if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /** The next request whose path starts with prefix, or null after a while. */
    public RecordedRequest request(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        RecordedRequest r;
        // Each wait gets only the time left, and at least 1 ms. Non-matching requests are taken
        // and dropped. With millis 5000, a wait that starts 3000 ms in gets 2000.
        while ((r = server.takeRequest(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (r.getPath().startsWith(prefix)) {
                return r;
            }
        }
        return null;
    }

    public RecordedRequest request(String prefix) throws InterruptedException {
        return request(prefix, 5000);
    }

    /** Runs the main looper until the condition holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, so false comes after roughly five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
