/*
 * Reacts to a package being installed. It tells the app wall page, cancels that app's download
 * notification and unregisters itself. Any exception, for example when no task exists for the
 * package, is caught and the remaining steps are skipped.
 */
package com.qq.e.appwall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qq.e.appwall.util.LogUtil;

/**
 * 用来接收包安装完的广播
 * 
 */
public class PackageAddedReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    LogUtil.logInfo("receive broadcast:", intent.getAction());
    try {
      if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
        // The data URI has the form package:<name>, so the scheme-specific part is the bare
        // package name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        LogUtil.logInfo("receive scheme:", pkgName);
        GdtAppwall.notifyInstalled(pkgName);
        AppTask task = DownloadHandler.getTask(pkgName);
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNM.cancel(task.getNotificationId());
        context.unregisterReceiver(this);
      }
    } catch (Exception e) {
    }
  }
}
