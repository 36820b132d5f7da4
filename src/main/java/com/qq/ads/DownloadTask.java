/*
 * Holds one app download: the URL, package name and ping URLs read from a download message, plus
 * the state that DownloadHandler and DownloadCompletedReceiver change as it runs. finished and
 * errorReported decide whether a new click restarts the download. downloadId links a
 * DownloadManager broadcast back to the task.
 */
package com.qq.ads;

import android.net.Uri;

public final class DownloadTask {
    final DownloadHandler owner;
    private String url;
    private String pkgName;
    private String pingUrl;
    private String downloadedPingUrl;
    private String errorPingUrl;
    private boolean finished;
    private boolean errorReported;
    /**
     * Stays null until setDownloadId, so getTaskById cannot find the task before then.
     */
    private Long downloadId;
    /**
     * The id this task's notifications are posted under; 0 until setNotifyId.
     */
    private int notifyId;

    public final String getUrl() {
        return url;
    }

    public final String getPkgName() {
        return pkgName;
    }

    public final String getPingUrl() {
        return pingUrl;
    }

    public final String getDownloadedPingUrl() {
        return downloadedPingUrl;
    }

    public final String getErrorPingUrl() {
        return errorPingUrl;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isErrorReported() {
        return errorReported;
    }

    public final void setErrorReported(boolean errorReported) {
        this.errorReported = errorReported;
    }

    public final Long getDownloadId() {
        return downloadId;
    }

    public final void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }
    
    public final int getNotifyId() {
        return notifyId;
    }

    public final void setNotifyId(int nid) {
        this.notifyId  = nid;
    }
    

    DownloadTask(DownloadHandler owner, Uri uri) {
        this.owner = owner;
        this.url = uri.getQueryParameter("url");
        // pkgname must be present; DownloadHandler returns early when it is null, before ever
        // building a task.
        this.pkgName = uri.getQueryParameter("pkgname").replace(" ", "");
        this.pingUrl = uri.getQueryParameter("dlping");
        // DownloadCompletedReceiver pings dledping after a successful download and dlerrping after
        // a failed one.
        this.downloadedPingUrl = uri.getQueryParameter("dledping");
        this.errorPingUrl = uri.getQueryParameter("dlerrping");
    }
}
