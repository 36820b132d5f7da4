/*
 * Full-screen host for the app wall. It puts the shared AppwallWebView from AppwallManager into a
 * vertical layout and points the "/closewall" handler at itself. Because the WebView outlives any
 * one activity, onCreate rebinds an existing close handler instead of adding a new one. onDestroy
 * detaches the view so the next activity can attach it again. The back key goes to the page's
 * JavaScript once apps have been queried, and otherwise closes the activity.
 */
package com.qq.e.appwall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Map;

import com.qq.e.appwall.util.LogUtil;

/**
 * appwall容器
 * 
 */
public class AppwallActivity extends Activity {
	private AppwallWebView webView;
	private LinearLayout layout;
	private boolean ready;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, which happens at the end of
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams linearLayoutParam = new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(linearLayoutParam);
		boolean internetGranted = true;

		// check mandatory permissions
		if (this.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
			internetGranted = false;
		}
		if (internetGranted
				&& this
						.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
			internetGranted = false;
		}
		if (internetGranted
				&& this
						.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
			internetGranted = false;
		}
		if (internetGranted) {
			this.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		}

		// check the dispatch service
		Intent intent = new Intent();
		intent.setClass(this, AdService.class);
		this.getPackageManager().resolveService(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		webView = AppwallManager.getSharedWebView();
		 LogUtil.logInfo("oncreate:","init");
		 // The handler map lives on the shared view's client and survives across activities.
		 // Rebinding the stored CloseWallHandler makes a close request finish this activity rather
		 // than a destroyed one.
		 Map handlers=webView.client.handlers;
		 if(handlers.get("/closewall")==null){
		    handlers.put("/closewall", new CloseWallHandler(this));
		 }else{
			((CloseWallHandler)handlers.get("/closewall")).setActivity(this);
		 }
		ready = true;
		layout.addView(webView);
		// Pending reports are flushed only after the view has been attached to this layout.
		webView.flushPendingReport();
		setContentView(layout);
	}

	@Override
	public void onPause() {
		super.onPause();
		// These calls are static and affect every WebView in the process; pause and resume keep
		// them paired.
		WebView.disablePlatformNotifications();
	}

	@Override
	public void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			try {
				// When apps have been queried, the page handles back and the key is consumed.
				// Otherwise the activity finishes and false is returned. Any exception, such as a
				// null view, also returns false.
				if (webView.appsQueried) {
					webView.loadUrl("javascript:GAppWall.backNotify()");
					return true;
				} else {
					AppwallActivity.this.finish();
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the views detaches the shared WebView from this layout. Without it, adding the
		// view to the next activity's layout would throw, because a view can have only one parent.
		this.layout.removeAllViews();
		LogUtil.logInfo("destroy",  "appwallAct");
	}
}
