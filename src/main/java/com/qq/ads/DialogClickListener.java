/*
 * Turns a choice in the download/detail dialog into a call to the "/download" or "/choosebroswer"
 * handler. It builds a URI from the fields that DownloadDialogHandler stored. Item indices depend
 * on the SDK level and must match the item lists that handler builds.
 */
package com.qq.ads;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import com.qq.e.util.DeviceInfo;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final DownloadDialogHandler owner;

	DialogClickListener(DownloadDialogHandler o) {
		owner = o;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			// Below FROYO the items are detail and cancel, so index 0 means detail there; from
			// FROYO on, index 0 is download.
			if (DeviceInfo.sdkVersion < Build.VERSION_CODES.FROYO) {
				Uri uri = Uri.parse("gdtmsg://e.qq.com/a?url=" + Uri.encode(owner.detailUrl));
				((UrlHandler) owner.adContext.getHandlers().get("/choosebroswer")).handle(uri, owner.adContext, null);
				return;
			} else {
				try {
					// Each value is run through Uri.encode so that characters such as & or =
					// inside a URL or title cannot split the query.
					Uri uri = Uri.parse("gdtmsg://e.qq.com/download?url=" + Uri.encode(owner.downloadUrl) + "&pkgname="
							+ Uri.encode(owner.pkgName) + "&apptitle=" + Uri.encode(owner.title));
					((UrlHandler) owner.adContext.getHandlers().get("/download")).handle(uri, owner.adContext, null);
					return;
				} catch (Exception e) {
				}
			}
		} else if (which == 1) {
			// Index 1 means detail only from FROYO on; below it, index 1 is cancel and nothing
			// happens.
			if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.FROYO) {
				Uri uri = Uri.parse("gdtmsg://e.qq.com/a?url=" + Uri.encode(owner.detailUrl));
				((UrlHandler) owner.adContext.getHandlers().get("/choosebroswer")).handle(uri, owner.adContext, null);
			}
		}
	}
}
