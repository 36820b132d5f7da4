/*
 * Handles the download message and keeps the static, process-wide table of download tasks keyed by
 * package name. A click creates a task if none exists and starts AdService with the package name;
 * below Gingerbread it opens the URL in another app instead. A click on a package whose task is
 * unfinished is ignored unless its last attempt reported an error, in which case the service is
 * started again. DownloadCompletedReceiver reads and finishes tasks through the static methods
 * here.
 */
package com.qq.ads;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.qq.e.util.DeviceInfo;
import com.qq.e.util.SdkLogger;

public final class DownloadHandler implements UrlHandler {
    private BannerAd controller;
    /**
     * Entries are never removed here, so a finished task stays in the table under its package
     * name.
     */
    private static Map tasks = Collections.synchronizedMap(new HashMap());
    
    protected static DownloadTask getTask(String pkgName) {
        return ((DownloadTask)tasks.get(pkgName));
    }
    
    /**
     * Precondition: a task for pkgName exists, which the receiver checks before calling; otherwise
     * t is null.
     */
    protected static void finishTask(String pkgName) {
        DownloadTask t = (DownloadTask)tasks.get(pkgName);
        t.setFinished(true);
        t.setErrorReported(false);
    }
    
    /**
     * Also returns true for an empty table.
     */
    protected static boolean allTasksFinished() {
        Collection c = tasks.values();
        for(Iterator itr = c.iterator(); itr.hasNext();) {
            DownloadTask t = (DownloadTask)itr.next();
            if(!t.isFinished()) {
                return false;
            }
        }
        return true;
    }

    protected DownloadHandler() {
    }

    public final void handle(Uri uri, BannerAd controller, WebView webview) {
        String url = uri.getQueryParameter("url");
        String pkgName = uri.getQueryParameter("pkgname");
        if(null == pkgName)
            return;
        // Spaces are stripped so the key matches DownloadTask's pkgName, which is stripped the
        // same way.
        pkgName = pkgName.replace(" ", "");
        this.controller = controller;
        SdkLogger.logInfo("click appdownload", url);
        DownloadTask task = (DownloadTask)tasks.get(pkgName);
        // A task counts as running until finishTask marks it; a finished task falls through and is
        // downloaded again.
        boolean running = null != task && !task.isFinished();
        if (running) {
            if(task.isErrorReported()) {
                startDownloadService(pkgName);
            }
            return ;
        }
        else {
            // A finished task keeps its old entry, so a repeat download reuses the same
            // DownloadTask and its ping URLs.
            if(!tasks.containsKey(pkgName)) {
                tasks.put(pkgName, new DownloadTask(this, uri));
            }
        }

        // From Gingerbread on, the download goes through AdService; older devices get the URL
        // opened in another app, and the dlping URL is pinged only if an app resolves.
        if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            startDownloadService(pkgName);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            PackageManager pm = controller.getAdView().getContext().getPackageManager();
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) {
                controller.getContext().startActivity(intent);
                PingThread pingThread = new PingThread(uri.getQueryParameter("dlping"));
                pingThread.start();
            }
        }
    }

    /**
     * Scans the table linearly; Long.equals compares values, so a task whose id is still null
     * never matches.
     */
    protected static DownloadTask getTaskById(Long downloadId) {
        Collection vals = tasks.values();
        for(Iterator itr = vals.iterator(); itr.hasNext();) {
            DownloadTask t = (DownloadTask)itr.next();
            if(downloadId.equals(t.getDownloadId()))
                return t;
        }
        return null;
    }
    /**
     * Uses the controller saved by the most recent handle call on this instance, and any failure
     * to start is dropped.
     */
    private void startDownloadService(String pkgName) {
    	try
    	{	
	        Intent service = new Intent();
	        service.putExtra("pkgname", pkgName);
	        service.setClass(this.controller.getContext(), AdService.class);
	        this.controller.getContext().startService(service);
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }

}
