/*
 * Handles download requests from the wall page and tracks one AppTask per package in a static
 * synchronized map, shared by all instances and by the static accessors. A request first checks
 * the download folder, installing a valid APK or deleting an unreadable one. It then starts a
 * download only when the package has no unfinished task, or when its task allows a retry. On API 9
 * and up the download is handed to AdService; below that, the URL is opened in a resolved viewer
 * app.
 */
package com.qq.e.appwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.qq.e.util.CommonUtil;
import com.qq.e.util.DeviceInfo;
import com.qq.e.appwall.util.LogUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DownloadHandler implements UriHandler {
	/**
	 * The key is the space-stripped package name; finished tasks stay in the map and are reused.
	 */
	private static Map tasks = Collections.synchronizedMap(new HashMap());
	private Context context;
	private boolean noDetectDownload = false;

	public static AppTask getTask(String pkgname) {
		return (AppTask) tasks.get(pkgname);
	}

	public static void resumeTask(String pkgname) {
		((AppTask) tasks.get(pkgname)).resume(true);
	}

	/**
	 * Marks the task finished and not failed, so a later request for the package may start a new
	 * download.
	 */
	public static void completeTask(String pkgname) {
		AppTask t = (AppTask) tasks.get(pkgname);
		t.setFinished(true);
		t.setFailed(false);
	}

	/**
	 * An empty map counts as all finished.
	 */
	public static boolean isAllTasksFinished() {
		for (Iterator i = tasks.values().iterator(); i.hasNext();) {
			AppTask t = (AppTask) i.next();
			if (!t.isFinished()) {
				return false;
			}
		}
		return true;
	}

	public void handle(Uri uri, Context context, final WebView webview) {
		String url = uri.getQueryParameter("url");
		String pkgQuery = uri.getQueryParameter("pkgname");
		// A missing or empty pkgname ignores the request; context is stored only past this point,
		// and startSystemDownload relies on it.
		if (pkgQuery != null && !pkgQuery.equals("")) {
			this.context = context;
			// Spaces are removed anywhere in the name, e.g. "com.a .b" becomes "com.a.b".
			String pkgname = pkgQuery.replace(" ", "");
			if (!this.noDetectDownload) {
				// A valid, already downloaded APK is installed directly; a broken one is deleted
				if (AppDownloadUtils.isApkDownloaded(pkgname,
						context.getPackageManager())) {
					GdtAppwall.notifyDownloaded(pkgname);
					// Exceptions on the install path are swallowed, and the method returns either
					// way, so no download starts for an APK that is already present.
					try {
						AppDownloadUtils.registerPackageAddedReceiver(context);
						AppDownloadUtils.showDownloadNotification("点击安装",
								context, pkgname,
								AppDownloadUtils.getDownloadPath(pkgname));
						context.startActivity(CommonUtil
								.buildApkInstallIntent(AppDownloadUtils
										.getDownloadPath(pkgname)));
					} catch (Exception e) {

					}
					return;
				}
				try {
					String path = AppDownloadUtils.getDownloadPath(pkgname);
					File file = new File(path);
					if (file.exists()
							&& context.getPackageManager().getPackageArchiveInfo(
									path, PackageManager.GET_ACTIVITIES) == null) {
						GdtAppwall.notifyBrokenApkDeleted(pkgname);
						file.delete();
					}
				} catch (Exception e) {
				}
			}
			LogUtil.logInfo("click appdownload", url);
			// A task counts as running only if it is present and unfinished; a finished task is
			// treated like no task.
			boolean exist = tasks.get(pkgname) != null
					&& !((AppTask) tasks.get(pkgname)).isFinished();
			if (!exist) {
				LogUtil.logDebug("download pkgname:" + pkgname);
				// Only a new package gets an AppTask; a finished one is kept with its state and
				// started again.
				if (!tasks.containsKey(pkgname)) {
					tasks.put(pkgname, new AppTask(this, uri));
				}
				if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
					startSystemDownload(pkgname);
					return;
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PackageManager pm = context.getPackageManager();
				ResolveInfo info = pm.resolveActivity(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// The dlping URL is pinged only when some activity resolves the download URL.
				if (info != null && info.activityInfo != null) {
					new PingThread(uri.getQueryParameter("dlping")).start();
					String className = info.activityInfo.name;
					LogUtil.logInfo("resolver:", className);
					// If the match is the system chooser, ResolverActivity, nothing is started;
					// otherwise the matched app is targeted explicitly.
					if (className != null
							&& !className.equals("com.android.internal.app.ResolverActivity")) {
						ComponentName cn = new ComponentName(
								info.activityInfo.packageName,
								info.activityInfo.name);
						intent.setComponent(cn);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			} else if (((AppTask) tasks.get(pkgname)).canRetry()) {
				startSystemDownload(pkgname);
			}
		}
	}

	/**
	 * Linear scan that returns null when no task has the id. The comparison is downloadId.equals,
	 * so a task with a null id never matches.
	 */
	public static AppTask getTaskByDownloadId(Long downloadId) {
		for (Iterator i = tasks.values().iterator(); i.hasNext();) {
			AppTask t = (AppTask) i.next();
			if (downloadId.equals(t.getDownloadId())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Uses the context saved by the last handle call and passes AdService only the package name;
	 * exceptions from starting the service are ignored.
	 */
	private void startSystemDownload(String pkgname) {
		try {
			LogUtil.logDebug("download with sys");
			Intent serviceIntent = new Intent();
			serviceIntent.putExtra("pkgname", pkgname);
			serviceIntent.setClass(this.context, AdService.class);
			this.context.startService(serviceIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the exact string "1" turns off the download-folder checks; null or any other value
	 * keeps them.
	 */
	public DownloadHandler(String noDetectDownload) {
		if ((noDetectDownload != null) && "1".equals(noDetectDownload)) {
			this.noDetectDownload = true;
		}
	}
}
