/*
 * Makes one HTTP request to a URL on its own thread, never reads the body, and logs failures
 * instead of throwing. The constructor chosen decides redirect handling: the one-argument form
 * follows redirects, and the byte form does not, whatever byte is passed.
 */
package com.qq.ads;

import java.net.HttpURLConnection;
import java.net.URL;

import com.qq.e.util.SdkLogger;

public final class PingThread extends Thread {
	private String url;
	private boolean followRedirects;

	public PingThread() {
	}

	public PingThread(String u) {
		url = u;
		followRedirects = true;
	}

	public PingThread(String u, byte noRedirect) {
		url = u;
		followRedirects = false;
	}

	@Override
	public final void run() {
		super.run();
		HttpURLConnection con = null;
		try {
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
			con.setInstanceFollowRedirects(followRedirects);
			con.connect();
			int result = con.getResponseCode();
			// A status outside 200..300 only writes a debug log line; nothing is retried.
			if (result < 200 || result > 300) {
				SdkLogger.logDebug(" ping ");
			}
		} catch (Exception e) {
			SdkLogger.logInfo("error:", e.getLocalizedMessage());
		} finally {
			// Disconnecting in finally releases the connection even when connect or
			// getResponseCode throws.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
