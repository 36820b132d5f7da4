/*
 * Shows a titled list dialog with download, detail or cancel and hands the choice to
 * DialogClickListener. The request's values are kept in this handler's fields so the listener can
 * read them after the dialog is dismissed. Each accepted call overwrites them, so one instance
 * serves only the latest request.
 */
package com.qq.ads;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.qq.e.util.CommonUtil;
import com.qq.e.util.DeviceInfo;

/**
 * 弹出下载/详情选择对话框
 */
public final class DownloadDialogHandler implements UrlHandler {
	BannerAd adContext;
	String detailUrl;
	String downloadUrl;
	String title;
	String pkgName;

	@Override
	public final void handle(Uri uri, BannerAd adContext, WebView wv) {
		title = uri.getQueryParameter("title");
		String detailUrl = uri.getQueryParameter("detailurl");
		String downloadUrl = uri.getQueryParameter("downloadurl");

		// Title and detail URL are required; downloadurl and pkgname may be null.
		if (!CommonUtil.isNotEmpty(title) || !CommonUtil.isNotEmpty(detailUrl)) {
			return;
		}

		this.detailUrl = detailUrl;
		this.downloadUrl = downloadUrl;
		this.pkgName = uri.getQueryParameter("pkgname");
		this.adContext = adContext;

		String[] showDialogStr = null;
		// Below FROYO the download entry is left out, which shifts every later index down by one
		// in DialogClickListener.
		if (DeviceInfo.sdkVersion < Build.VERSION_CODES.FROYO) {
			showDialogStr = new String[] { "详情", "取消" };
		} else {
			showDialogStr = new String[] { "下载", "详情", "取消" };
		}
		new AlertDialog.Builder(adContext.getContext()).setTitle(title)
				.setItems(showDialogStr, new DialogClickListener(this)).show();
	}
}
