/*
 * Sends one GET request to a url on its own thread and only logs the outcome. The response body is
 * never read.
 */
package com.qq.e.appwall;

import com.qq.e.appwall.util.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ping服务类
 * 
 */
public final class PingThread extends Thread {

    private String url;

    /**
     * 构造函数
     * 
     * @param url
     *            请求URL
     */
    public PingThread(final String url) {
        super();
        this.url = url;
    }

    /**
     * 构造函数
     */
    public PingThread() {
        // Leaves url null, so run fails on new URL and only logs the error.
        super();
    }

    /**
     * 线程运行PING操作
     */
    @Override
    public void run() {
        super.run();
        HttpURLConnection urlConnection = null;
        try {
            LogUtil.logInfo("ping url:", url);
            URL urlPing = new URL(url);
            urlConnection = (HttpURLConnection) urlPing.openConnection();
            // Redirects are not followed, so a 302 is taken as the response itself and logged as a
            // failure.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode < 200 || responseCode > 300) {
                LogUtil.logDebug("fail  to ping ");
            }

        } catch (Exception e) {
            LogUtil.logInfo("error:", e.getLocalizedMessage());
        } finally {
            // Releases the connection whether the request succeeded or threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
