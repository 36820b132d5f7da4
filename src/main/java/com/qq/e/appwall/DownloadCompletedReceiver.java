/*
 * Handles DownloadManager completion broadcasts for app wall downloads. It finds the task by
 * download id and marks it finished so repeated broadcasts are ignored. On success it resolves the
 * APK's package name, updates the wall page and task table, opens the APK, pings the success URL
 * and posts an install notification. Otherwise it reports failure with a ping and a failure
 * notification. The service is stopped once DownloadHandler reports every task finished.
 */
package com.qq.e.appwall;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.e.util.CommonUtil;
import com.qq.e.appwall.util.LogUtil;

/**
 * 用来接收下载完成的广播
 * 
 */
public class DownloadCompletedReceiver extends BroadcastReceiver
{
  /**
   * The task's notification id is reused, so a new notification replaces the earlier one for that
   * task, and PackageAddedReceiver can cancel it by the same id.
   */
  private static void showNotification(Context ctx, String title, String path, AppTask task)
  {
    Notification notif = AppDownloadUtils.showDownloadNotification(title, ctx, task.getPackageName(), path);
    LogUtil.logInfo("in notify:", path);
    NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    mNM.notify(task.getNotificationId(), notif);
  }

  public void onReceive(Context context, Intent intent)
  {
    Cursor cursor = null;
    try
    {
      // Synchronizing on this receiver keeps overlapping calls on the same instance from both
      // passing the finished check.
      synchronized (this) {
          // A missing extra gives id 0.
          Long id = Long.valueOf(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

          LogUtil.logInfo("download_complete id", String.valueOf(id));
          LogUtil.logInfo("packagename:", intent.getPackage());
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(new long[] { id.longValue() });
          DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
          cursor = manager.query(query);
          AppTask task = DownloadHandler.getTaskByDownloadId(id);
          // A task already finished has been handled, so a repeated broadcast for the same id
          // stops here.
          if (task.isFinished()) {
            return;
          }
          task.markFinished();

          if (cursor.moveToFirst()) {
            String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
              String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
              Intent i = CommonUtil.buildApkInstallIntent(path);
              boolean downloadFailure = false;
              // The package name is read from the APK file itself; when that fails,
              // downloadFailure records it.
              String pkgName = CommonUtil.getApkPackageName(context, path);
              if (pkgName == null)
                downloadFailure = true;
              task = DownloadHandler.getTask(pkgName);

              // When no task exists under the APK's name, only a null or empty name is replaced by
              // one derived from the file path; a non-empty name is looked up again unchanged.
              if (task == null) {
                if ((pkgName == null) || (pkgName.equals("")))
                  pkgName = AppDownloadUtils.getPackageNameFromPath(path);
                task = DownloadHandler.getTask(pkgName);
              }

              // The page and task table are updated before the failure check, so they record the
              // completion even when it is then reported as a failure.
              GdtAppwall.notifyDownloaded(pkgName);
              DownloadHandler.completeTask(pkgName);

              // Failure is reported here only when the APK gave no package name and no task was
              // found either way.
              if (downloadFailure && task == null) {
                notifyFailure(DownloadHandler.getTaskByDownloadId(id), context);
                return;
              }

              LogUtil.logInfo("downloadsuccess:", downloadUri);
              if (i != null) {
                AppDownloadUtils.openDownloadedApp(path, context);
              }
              String url = task.getDownloadSuccessUrl();
              if ((url != null) && (!"".equals(url))) {
                new PingThread(url).start();
              }
              showNotification(context, "点击安装", path, task);

              // Stopping the service also runs AdService.onDestroy, which unregisters this
              // receiver.
              if (DownloadHandler.isAllTasksFinished()) {
                LogUtil.logDebug("stop service");
                context.stopService(new Intent(context, AdService.class));
              }
            } else {
              notifyFailure(DownloadHandler.getTaskByDownloadId(id), context);
            }
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The cursor is closed on every path, including the early returns above.
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Reports a failed download: the page receives the failure status, the task is marked failed,
   * the fail URL is pinged and a "download failed" notification replaces the task's earlier one.
   */
  private static void notifyFailure(AppTask task, Context context)
  {
    GdtAppwall.notifyDownloadFailed(task.getPackageName());
    String url = task.getDownloadFailUrl();
    task.setFailed(true);
    LogUtil.logInfo("error", "fail to download:" + url);
    new PingThread(url).start();
    showNotification(context, "下载失败", task.getDownloadUrl(), task);
  }
}
