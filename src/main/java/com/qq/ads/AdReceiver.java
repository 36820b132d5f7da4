/*
 * Receives a broadcast and only logs its data URI, first the scheme-specific part (the package
 * name for a package: URI) and then the full string; nothing reaches the log unless
 * SdkLogger.debugLevel is above zero.
 */
package com.qq.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qq.e.util.SdkLogger;

public class AdReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SdkLogger.logInfo("log when install ", intent.getData().getSchemeSpecificPart());
		SdkLogger.logInfo("log when install ", intent.getDataString());

	}

}
