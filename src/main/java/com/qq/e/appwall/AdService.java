/*
 * Starts app downloads for the app wall through the system DownloadManager, or launches
 * installation directly when given a local file. Each start looks up the task by package name in
 * DownloadHandler, resets its flags and enqueues the download. It then stores the download id on
 * the task so DownloadCompletedReceiver can map the completion broadcast back to it. One
 * completion receiver is registered on the application context while the service lives and is
 * removed in onDestroy.
 */
package com.qq.e.appwall;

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
import com.qq.e.appwall.util.LogUtil;

/**
 * 应用的真正下载类
 * 
 */
public class AdService extends Service
{
  /**
   * Guarded by the service's monitor; it is null before the first enqueued download and again
   * after onDestroy.
   */
  private DownloadCompletedReceiver completedReceiver;

  
  @Override
  public IBinder onBind(Intent intent) {
	return null;
  }
  
  @Override
  public void onDestroy() {
       super.onDestroy();
       // Unregisters from the same application context used for registration; clearing the field
       // lets a later start register again.
       synchronized (this) {
          if (completedReceiver != null) {
             getApplicationContext().unregisterReceiver(completedReceiver);
          }
          completedReceiver=null;
       }
	}
  @Override
  public void onStart(Intent intent, int startId)
  {
    try {
      LogUtil.logInfo("start service", "a new service:" + startId);
      String pkgName = intent.getStringExtra("pkgname");
      String durl = intent.getStringExtra("durl");
      if ((durl != null) && (!durl.startsWith("http://")) && (!durl.startsWith("https://"))) {
        Intent i = CommonUtil.buildApkInstallIntent(durl);
        getApplicationContext().startActivity(i);
      } else {
        AppTask task = DownloadHandler.getTask(pkgName);
        // Without a task for the package nothing is downloaded; a missing durl is then taken from
        // the task.
        if (task == null) return;
        if (durl == null) {
          durl = task.getDownloadUrl();
        }
        // Clearing both flags lets a retried task pass the receiver's finished check again.
        task.setFinished(false);
        task.setFailed(false);
        LogUtil.logInfo("durl:", durl);
        String title = AppDownloadUtils.getApkFileName(pkgName);
        LogUtil.logInfo("title", title);
        String dp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        LogUtil.logInfo("dp:", dp);
        // mkdir creates only one level, so the gdtmdownload folder is made first and the
        // per-package folder second.
        String destPathName = dp + "/gdtmdownload";
        File destPath = new File(destPathName);
        if (!destPath.exists()) {
          destPath.mkdir();
        }
        destPath = new File(destPathName + "/" + pkgName);
        if (!destPath.exists()) {
          destPath.mkdir();
        }

        DownloadManager manager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is allowed over mobile and Wi-Fi, including roaming. The file lands in
        // Downloads/gdtmdownload/<pkgName>/<title>, inside the folders made above.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(durl)).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(true).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/gdtmdownload/" + pkgName + "/" + title).setTitle(pkgName);
        Long id = Long.valueOf(manager.enqueue(request));
        // DownloadCompletedReceiver finds the task by this id.
        task.setDownloadId(id);	
        synchronized (this) {
           // Only the first download registers the receiver; later ones share it.
           if (completedReceiver == null) {
              completedReceiver = new DownloadCompletedReceiver();
              getApplicationContext().registerReceiver(completedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
           }
        }
        NotificationManager mNM = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId = task.getNotificationId();
        String purl = task.getDownloadStartUrl();
        // Sends the task's start ping and removes any earlier notification for this task before
        // recording the start time.
        new PingThread(purl).start();
        mNM.cancel(notifyId);
        task.setStartTime(AppDownloadUtils.currentTime());
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      // The null check covers a null intent, which would already have thrown at the first
      // getStringExtra; marking the task failed records that its download never started.
      AppTask task = intent == null ? null : DownloadHandler.getTask(intent.getStringExtra("pkgname"));
      if (task != null) {
        task.setFailed(true);
      }
    }
  }
}
