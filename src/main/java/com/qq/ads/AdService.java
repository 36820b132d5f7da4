/*
 * Service that downloads or installs an APK for a DownloadTask found by the "pkgname" extra. A
 * durl that is not http(s) is handed straight to the package installer. Otherwise the task is
 * reset and its URL is queued with the system DownloadManager into
 * Downloads/gdtmdownload/<pkgname>/. One completion receiver is registered for the service's
 * lifetime and unregistered in onDestroy. A ping thread is started for the task, and the task's
 * notification is replaced by a new id. Any exception marks the task as error-reported.
 */
package com.qq.ads;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

import com.qq.e.util.CommonUtil;
import com.qq.e.util.SdkLogger;

public class AdService extends Service {

    private DownloadCompletedReceiver completedReceiver;

    /**
     * Static, so notification ids keep rising across service instances: 1, 2, 3 and so on within
     * the process.
     */
    private static int counter = 0;

    private synchronized int nextId() {
        return ++counter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (AdService.this) {
            // the receiver is only registered once a download has been enqueued
            if (completedReceiver != null) {
                getApplicationContext().unregisterReceiver(completedReceiver);
            }
            completedReceiver = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            SdkLogger.logInfo("start service", "a new service:" + startId);
            DownloadManager downloadManager;
            DownloadManager.Request request;
            String pkgname = intent.getStringExtra("pkgname");
            String durl = intent.getStringExtra("durl");
            // A non-http(s) durl is taken as a local APK location and opened with the installer
            // intent; no task lookup or download happens then.
            if (durl != null && !durl.startsWith("http://") && !durl.startsWith("https://")) {
                Intent installIntent = CommonUtil.buildApkInstallIntent(durl);
                getApplicationContext().startActivity(installIntent);
                return;
            }
            // Without a registered task there is nothing to track the download against, so the
            // request is dropped.
            DownloadTask task = DownloadHandler.getTask(pkgname);
            if (task == null) {
                return;
            }
            // The intent's durl takes precedence; the task's stored URL is used only when the
            // extra is absent.
            if (durl == null) {
                durl = task.getUrl();
            }
            // Both flags are cleared before enqueueing so a retry of a failed or finished task
            // starts from a clean state.
            task.setFinished(false);
            task.setErrorReported(false);
            SdkLogger.logInfo("durl:", durl);
            // The file is named after the package, so the destination becomes
            // Downloads/gdtmdownload/<pkgname>/<pkgname>.
            String fileName = pkgname != null ? pkgname : "download.apk";
            SdkLogger.logInfo("title", fileName);
            String dp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            SdkLogger.logInfo("dp:", dp);
            String installPackDirPath = dp + "/gdtmdownload";
            File installPackDir = new File(installPackDirPath);

            // Both directory levels are created up front because the destination below points
            // inside them.
            if (!installPackDir.exists()) {
                installPackDir.mkdir();
            }

            File subDir = new File(installPackDirPath + "/" + pkgname);
            if (!subDir.exists()) {
                subDir.mkdir();
            }
            downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // Mobile and Wi-Fi are both allowed, roaming included, and the notification title is
            // the same file name.
            request = new DownloadManager.Request(Uri.parse(durl)).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(true).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/gdtmdownload/" + pkgname + "/" + fileName).setTitle(fileName);

            long downloadId = downloadManager.enqueue(request);

            // The id is stored on the task so the completion broadcast can be matched back to this
            // package.
            task.setDownloadId(Long.valueOf(downloadId));
            // Guarded by the same lock as onDestroy, so registration and unregistration cannot
            // interleave, and a second download reuses the existing receiver.
            synchronized (AdService.this) {
                if (completedReceiver == null) {
                    completedReceiver = new DownloadCompletedReceiver();
                    getApplicationContext().registerReceiver(completedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int notifyId = task.getNotifyId();
            String pingUrl = task.getPingUrl();
            PingThread thread = new PingThread(pingUrl);
            thread.start();

            // The task's earlier notification is cancelled before a fresh id from nextId is
            // assigned, so a later notification for this task does not reuse the old one.
            mNotificationManager.cancel(notifyId);
            task.setNotifyId(nextId());
        } catch (Exception e) {
            e.printStackTrace();
            // Looks the task up again because the one from the try block is out of scope here; a
            // null intent leaves nothing to mark.
            DownloadTask task = intent == null ? null : DownloadHandler.getTask(intent.getStringExtra("pkgname"));
            if (task != null) {
                task.setErrorReported(true);
            }
        }
    }

}
