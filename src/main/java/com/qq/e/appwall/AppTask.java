/*
 * Holds one app-wall download. The APK address, package name and three ping addresses are read
 * once from the message URI. The finished and failed flags, the download id and the start time are
 * set later by whoever drives the download. The notification id is taken at construction, so each
 * task keeps one id for its whole life.
 */
package com.qq.e.appwall;

import android.net.Uri;

/**
 * 应用墙的下载任务
 * 
 */
public final class AppTask {
	private String downloadUrl;
	private String packageName;
	private String downloadStartUrl;
	private String downloadSuccessUrl;
	private String downloadFailUrl;
	private boolean finished;
	private boolean failed;
	private Long downloadId;
	private int notificationId;
	private long startTime;

	protected AppTask(DownloadHandler owner, Uri uri) {
		this.downloadUrl = uri.getQueryParameter("url");
		// Requires a pkgname parameter, since replace is called on it directly; all spaces are
		// removed, so "com.example app" becomes "com.exampleapp".
		this.packageName = uri.getQueryParameter("pkgname").replace(" ", "");
		this.downloadStartUrl = uri.getQueryParameter("dlping");
		this.downloadSuccessUrl = uri.getQueryParameter("dledping");
		this.downloadFailUrl = uri.getQueryParameter("dlerrping");
		this.notificationId = AppDownloadUtils.nextNotificationId();
	}

	public final String getDownloadUrl() {
		return downloadUrl;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getDownloadStartUrl() {
		return downloadStartUrl;
	}

	public final String getDownloadSuccessUrl() {
		return downloadSuccessUrl;
	}

	public final String getDownloadFailUrl() {
		return downloadFailUrl;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	public final void markFinished() {
		this.finished = true;
	}

	public final void setFailed(boolean failed) {
		this.failed = failed;
	}

	public final boolean canRetry() {
		return failed;
	}

	public final void resume(boolean retry) {
		this.failed = retry;
	}

	public final Long getDownloadId() {
		return downloadId;
	}

	public final void setDownloadId(Long downloadId) {
		this.downloadId = downloadId;
	}

	public final int getNotificationId() {
		return notificationId;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
