/*
 * Small shared helpers: hex MD5 of a string, escaping for single-quoted JavaScript strings, an
 * empty check, building an install intent for an APK URI, and reading the package name from an APK
 * file.
 */
package com.qq.e.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CommonUtil {

	public static String md5(String data) {
		// Null and empty input return null, which callers in DeviceInfo check for.
		if (data == null || data.length() <= 0) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());
			// The digest is read as a positive BigInteger and zero-padded to 32 uppercase hex
			// digits, so a digest starting with 0x00 still prints its leading zeros. Bytes come
			// from the platform default charset.
			return String.format(Locale.US, "%032X", new BigInteger(1, md.digest()));
		} catch (NoSuchAlgorithmException e) {
			return data.substring(0, 32);
		}
	}

	/** 转义反斜杠和单引号,用于单引号括起的JavaScript字符串 */
	public static String escapeJs(Object value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a'b\c becomes a\'b\\c.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	public static boolean isNotEmpty(String url) {
		return (url != null && !url.equals(""));
	}

	public static Intent buildApkInstallIntent(String apkUrl) {
		// Returns null only if building the intent throws.
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(apkUrl), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * 已下载APK的包名,path为file:// URI或文件路径;不是有效的APK时返回null
	 */
	public static String getApkPackageName(Context context, String path) {
		if (path.startsWith("file://")) {
			path = Uri.parse(path).getPath();
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
		return info == null ? null : info.packageName;
	}
}
