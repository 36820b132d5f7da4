/*
 * Reacts to DownloadManager's download-complete broadcast by looking up the finished download. On
 * failure it pings the task's error URL and shows a notification. On success it starts the APK
 * install, pings the downloaded URL and marks the task finished, stopping AdService once no task
 * remains unfinished. Tasks come from DownloadHandler's static table, matched by download id on
 * failure and by a package name taken from the file's folder on success. Tapping the notification
 * starts AdService with the URL and package name.
 */
package com.qq.ads;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.e.util.CommonUtil;
import com.qq.e.util.SdkLogger;

public class DownloadCompletedReceiver extends BroadcastReceiver {
    /**
     * Posts under the task's notify id, so a later notice for the same task replaces the earlier
     * one. The PendingIntent request code is the package name's hash, so each package gets its own
     * intent, and FLAG_UPDATE_CURRENT refreshes the extras.
     */
    private static void showNotification(
            Context context, String title, String eventInfo, DownloadTask task) {
        Notification notification =
            new Notification(android.R.drawable.stat_sys_download_done, title,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_HIGH_PRIORITY;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        SdkLogger.logInfo("in notify:", eventInfo);
        Intent notificationIntent = new Intent();
        notificationIntent.putExtra("durl", eventInfo);
        notificationIntent.putExtra("pkgname", task.getPkgName());
        notificationIntent.setClass(context, AdService.class);
        PendingIntent contentIntent =
            PendingIntent.getService(context, task.getPkgName().hashCode(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, title, contentIntent);
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(task.getNotifyId(), notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	Cursor c = null;
    	try
    	{
	        // The lock is this receiver object, so it only orders calls made on the same instance.
	        synchronized (this) {
	            // Defaults to 0 when the extra is absent.
	            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	            SdkLogger.logInfo("download_complete id", String.valueOf(downloadId));
	            SdkLogger.logInfo("packagename:", intent.getPackage());
	            Query query = new Query();
	            query.setFilterById(new long[] {downloadId});
	            DownloadManager manager =
	                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	            c = manager.query(query);
	            // An empty cursor ends the handling with no action.
	            if (c.moveToFirst()) {
	                String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
	                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	
	                // Any status other than successful, including running or paused, takes the
	                // failure path here.
	                if (DownloadManager.STATUS_SUCCESSFUL != status) {
	                    // A failed download is matched by its id; an id that belongs to no task
	                    // ends the handling here.
	                    DownloadTask task = DownloadHandler.getTaskById(downloadId);
	                    if (null == task)
	                        return;
	                    String pingUrl = task.getErrorPingUrl();
	                    // Flagging the error makes the next click on the same package restart the
	                    // download service instead of being ignored.
	                    task.setErrorReported(true);
	                    SdkLogger.logInfo("error", "fail to download:" + pingUrl);
	                    PingThread pingThread = new PingThread(pingUrl);
	                    pingThread.start();
	                    // The notification uses the failure title and carries the task URL as its
	                    // durl extra.
	                    showNotification(context, "下载失败", task.getUrl(), task);
	                    
	                    return;
	                }
	
	                String downloadedPackageUriString =
	                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	                Intent installIntent =
	                    CommonUtil.buildApkInstallIntent(downloadedPackageUriString);
	                SdkLogger.logInfo("local paths:", downloadedPackageUriString);
	                // the parent directory of the downloaded file is named after the package
	                String[] spPaths = downloadedPackageUriString.split("/");
	                String pkgName = "";
	                if (null != spPaths && spPaths.length >= 2) {
	                    pkgName = spPaths[spPaths.length - 2];
	                }
	                DownloadTask task = DownloadHandler.getTask(pkgName);
	                // A folder name that matches no task ends the handling here, before any
	                // install starts.
	                if (null == task)
	                    return;
	                SdkLogger.logInfo("downloadfailursl:", url);
	                // The install starts only when CommonUtil built an intent.
	                if (null != installIntent) {
	                    context.startActivity(installIntent);
	                }
	                String pingUrl = task.getDownloadedPingUrl();
	                if (pingUrl != null && !"".equals(pingUrl)) {
	                    PingThread pingThread = new PingThread(pingUrl);
	                    pingThread.start();
	                }
	
	                // Must come before allTasksFinished so this task counts as done; finishTask
	                // also clears the error flag.
	                DownloadHandler.finishTask(pkgName);
	                // AdService is stopped only when every task in the table is finished.
	                if (DownloadHandler.allTasksFinished()) {
	                    SdkLogger.logDebug("stop service");
	                    context.stopService(new Intent(context, AdService.class));
	                }
	                
	
	                // Posted last, with the local file URI as its durl extra.
	                showNotification(context, "点击安装", downloadedPackageUriString, task);
	            }
	        }
    	}
    	catch(Exception ex)
    	{
    		// Any exception in the steps above is printed, and finally still closes the cursor,
    		// including after the early returns.
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if (c != null)
    			c.close();
    	}
    }
}
