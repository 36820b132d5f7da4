/*
 * Installs an APK that was downloaded earlier under Downloads/gdtmdownload/<pkgname>/, or its
 * <version>/ subfolder, driven by the pkgname and version query parameters. handle builds the
 * folder path and checks each step with isInside. It then reads the archive's package info and
 * opens the file through AppDownloadUtils when the checks allow it. Failures are reported to the
 * page by calling GDTMOB.installstatus(false) in the WebView.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.qq.e.appwall.util.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * 安装已下载应用类
 * 
 */
public final class DownloadInstallHandler implements UriHandler {
  
    /** 是否强制安装标识 */
    private boolean forceInstall;

    /**
     * 构造函数
     * @param forceInstall 是否强制安装标识
     */
    protected DownloadInstallHandler(final boolean forceInstall) {
        // When true, the file is opened without comparing its package name or version code against
        // the request.
        this.forceInstall = forceInstall;
    }

    /**
     * 安装已下载的应用
     */
    public void handle(final Uri uri, final Context context, final WebView view) {
        try {
            String pkg = uri.getQueryParameter("pkgname");
            String version = uri.getQueryParameter("version");
            LogUtil.logInfo("pkg:", pkg);
            if (pkg == null || "".equals(pkg)) {
                return;
            }
            // APK保存目录
            final String basedir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/gdtmdownload/";
            final String downdir = basedir + pkg + "/";
            File downDirectory = new File(downdir);
            // Canonical paths remove .. segments. A pkgname such as "../x" that resolves outside
            // gdtmdownload ends the request silently, as does a folder that does not exist.
            if (!isInside(new File(basedir), downDirectory) || !downDirectory.exists()) {
                return;
            } else {
                // A version subfolder is used only if it exists. Otherwise the APK is looked up
                // directly in the package folder.
                if (version != null && !"".equals(version)) {
                    String vdownPath = downdir + version + "/";
                    File vdownDirectory = new File(vdownPath);
                    if (isInside(downDirectory, vdownDirectory) && vdownDirectory.exists()) {
                        downDirectory = vdownDirectory;
                    }
                }
            }
            // APK文件名
            String filename = AppDownloadUtils.getApkFileName(pkg);

            File file = new File(downDirectory.getAbsolutePath() + "/" + filename);
            if (!isInside(downDirectory, file) || !file.exists()) {
                return;
            }
            String filePath = file.getAbsolutePath();
            // 获取APK包信息
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);
            if (forceInstall) { // 如果是强制安装
                AppDownloadUtils.openDownloadedApp(filePath, context);
            } else { // 如果非强制安装
                if (!packageInfo.packageName.equals(pkg)) { // 如果待安装应用的包名和下载的APK安装包包名不相同
                    if (packageInfo != null) {
                        AppDownloadUtils.openDownloadedApp(filePath, context);
                    }
                    return;
                } else {
                    if (version == null || version.equals("")) {
                        AppDownloadUtils.openDownloadedApp(filePath, context);
                    } else {
                        int vcode = packageInfo.versionCode;
                        String findCode = "" + vcode;
                        // Compares the archive's versionCode as text. For example, versionCode 12
                        // matches version "12" but not "12.0", and a mismatch is reported instead
                        // of installing.
                        if (findCode.equals(version)) {
                            AppDownloadUtils.openDownloadedApp(filePath, context);
                        } else {
                            view.loadUrl("javascript:GDTMOB.installstatus(false);");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception thrown along the way is reported to the page the same way as a version
            // mismatch.
            view.loadUrl("javascript:GDTMOB.installstatus(false);");
        }
    }

    /**
     * True only when target lies strictly below base. Appending the separator stops a sibling like
     * "gdtmdownload2" from matching by prefix, and base itself does not count. A path that cannot
     * be resolved yields false.
     */
    private static boolean isInside(final File base, final File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
