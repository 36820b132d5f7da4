/*
 * Static helpers for the APK download flow. They map a package name to a fixed file under the
 * public Downloads directory and read that archive through PackageManager to tell whether a usable
 * APK is there and which versionCode it has. They also build the notification and the install
 * intent used once it is. getDownloadPath is the only source of the file location, so the checks,
 * the notification extras and getPackageNameFromPath all depend on its layout staying the same.
 */
package com.qq.e.appwall;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.qq.e.util.CommonUtil;
import com.qq.e.appwall.util.LogUtil;

public final class AppDownloadUtils {

	private static int idCounter = 0;

	/**
	 * The layout is Downloads/gdtmdownload/<pkgName>/<apk name>; getPackageNameFromPath relies on
	 * the package name being the parent directory.
	 */
	protected static String getDownloadPath(final String pkgName) {
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
				+ "/gdtmdownload/" + pkgName + "/" + getApkFileName(pkgName);
	}

	/**
	 * A name with a dot, e.g. "com.a.b", gives "com.a.b.apk"; one without, e.g. "demo", falls back
	 * to "download.apk".
	 */
	protected static String getApkFileName(final String pkgName) {
		String result = "download.apk";
		int pos = pkgName.lastIndexOf(".");
		if (pos != -1) {
			result = pkgName + ".apk";
		}
		return result;
	}

	/**
	 * Returns the archive's versionCode as text, or null when the file is missing or cannot be
	 * parsed as an APK.
	 */
	protected static String getDownloadedVersionCode(final String pkgName,
			final PackageManager pm) {
		String downloadPath = getDownloadPath(pkgName);
		PackageInfo packageInfo = pm.getPackageArchiveInfo(downloadPath,
				PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			return packageInfo.versionCode + "";
		}
		return null;
	}

	/**
	 * True only when PackageManager can parse the file at the download path; a missing or corrupt
	 * file, or any exception, gives false.
	 */
	protected static boolean isApkDownloaded(final String pkgName,
			final PackageManager pm) {
		String downloadPath = getDownloadPath(pkgName);
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageArchiveInfo(downloadPath,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Builds the notification but does not post it; the caller picks the id. Tapping it starts
	 * AdService with the path under "durl" and the package under "pkgname".
	 */
	protected static Notification showDownloadNotification(String text,
			Context context, String pkgname, String downloadPath) {
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download_done, text,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_HIGH_PRIORITY;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		LogUtil.logInfo("in notify:", downloadPath);
		Intent notificationIntent = new Intent();
		notificationIntent.putExtra("durl", downloadPath);
		notificationIntent.putExtra("pkgname", pkgname);
		notificationIntent.setClass(context, AdService.class);
		// The request code is the package's hash, so each package keeps its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
		PendingIntent contentIntent = PendingIntent.getService(context, pkgname.hashCode(),
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, text, text, contentIntent);
		return notification;
	}

	protected static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Synchronized so concurrent callers never get the same id; the first id handed out is 1.
	 */
	protected static synchronized int nextNotificationId() {
		AppDownloadUtils.idCounter += 1;
		return AppDownloadUtils.idCounter;
	}

	/**
	 * Returns the second-to-last path segment, e.g. ".../gdtmdownload/com.a.b/com.a.b.apk" gives
	 * "com.a.b"; a path with fewer than two segments gives null.
	 */
	protected static String getPackageNameFromPath(String path) {
		String result = null;
		String[] items = path.split("/");
		if (items != null && items.length >= 2) {
			result = items[items.length - 2];
		}
		return result;
	}

	/**
	 * Each call registers a new receiver instance for package-added broadcasts with the "package"
	 * data scheme.
	 */
	protected static void registerPackageAddedReceiver(final Context context) {
		PackageAddedReceiver r = new PackageAddedReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		context.registerReceiver(r, filter);
	}

	protected static void openDownloadedApp(String path, final Context context) {
		// The receiver is registered before the installer starts so the install broadcast is not
		// missed; if no intent can be built, nothing is launched but the receiver stays
		// registered.
		registerPackageAddedReceiver(context);
		Intent intent = CommonUtil.buildApkInstallIntent(path);
		if (intent != null) {
			context.startActivity(intent);
		}

	}
}
