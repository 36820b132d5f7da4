/*
 * Static, process-wide collection of device and app attributes. It covers location, hashed
 * identifiers, locale, package, screen metrics, orientation, carrier, network and app-store
 * details. Most getters cache their first non-null result in a static field and return it
 * afterwards. Orientation and the three network getters re-read the system on every call. The
 * screen getters need an Activity context. Location arrives later through LocationUpdater when no
 * last-known fix exists, so getLatitude and getLongitude return null until some fix is found.
 */
package com.qq.e.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class DeviceInfo {
	private static String marketInfo;
	private static String androidId;
	private static String language;
	private static String packageName;
	private static int screenWidth;
	private static int screenHeight;
	private static int densityDpi;
	private static String orientation;
	private static String networkOperator;

	private static String networkConnType;
	private static String networkType;
	private static String deviceIdMd5;
	public static final String model;
	public static final int sdkVersion;
	static {
		model = Build.MODEL;
		// If Build.VERSION.SDK is not numeric, the level falls back to 3, below DONUT, so the
		// screen getters then return raw pixels.
		sdkVersion = parseIntOrDefault(Build.VERSION.SDK);
	}
	
	/**
	 * Package-private so LocationUpdater can write them when a fix arrives.
	 */
	static String longitude;
	static String latitude;
	
	/**
	 * Uses the last known coarse fix from the best enabled low-power provider. If there is none,
	 * it registers a LocationUpdater for updates at least 2000 ms and 7000 m apart, which removes
	 * itself after the first fix.
	 */
	public static void requestLocation(Context context) {
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
                Location location =null;
                String provider =null;
                // If getBestProvider throws, provider stays null and the update request below
                // fails into its own catch.
                try{
                	provider = locationManager.getBestProvider(criteria, true);
                	location = locationManager.getLastKnownLocation(provider);
                }catch (Exception e) {
				}
                
        if(location!=null){
        	latitude =String.valueOf(location.getLatitude());
        	longitude =String.valueOf(location.getLongitude());
        }else{
        	 LocationListener locationListener = new LocationUpdater(locationManager); 
        try {
				locationManager.requestLocationUpdates(provider, 2000, 7000, locationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	public static String getLatitude(){
		return latitude;
	}
	public static String getLongitude(){
		return longitude;
	}
	public static String getDeviceIdMd5(Context context) {
		// The hash is cached only on success. A null or empty device id returns null without
		// caching, so the next call asks again.
		if (deviceIdMd5 == null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager.getDeviceId();
				if (deviceId == null || deviceId.equals("")) {
					return null;
				}
				// The id is lowercased before hashing and the hex result is lowercased too, unlike
				// getAndroidIdMd5, which returns uppercase.
				deviceIdMd5 = CommonUtil.md5(deviceId.toLowerCase()).toLowerCase();
			} catch (Exception e) {
			}
		}
		return deviceIdMd5;
	}

	private static int parseIntOrDefault(String v) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 3;
		}
	}

	public static String getAndroidIdMd5(Context context) {
		if (androidId == null) {
			String aid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			// A missing Android ID is replaced by a fixed string, so every such device hashes to
			// the same value.
			if (aid == null)
				aid = "emulator";

			String md5 = CommonUtil.md5(aid);
			if (md5 == null)
				return null;

			androidId = md5.toUpperCase(Locale.US);
		}
		return androidId;
	}

	public static String getLanguage() {
		if (language == null) {
			language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
			// An empty default-locale language is reported as "en".
			if (language.length() == 0) {
				language = "en";
			}
		}
		return language;
	}

	public static String getPackageName(Context context) {
		if (packageName == null) {
			try {
				packageName = context.getPackageName();
			} catch (Exception e) {

			}
		}
		return packageName;
	}

	/**
	 * Cached after the first non-zero result. From DONUT on, pixels are divided by density when
	 * the app declares density support; for example, 720 px at density 2.0 gives 360.
	 */
	public static int getScreenWidth(Context context) {
		if (screenWidth != 0) {
			return screenWidth;
		}
		DisplayMetrics metrics = getDisplayMetrics(context);
		if (sdkVersion >= Build.VERSION_CODES.DONUT) {
			screenWidth = scaleByDensity(context, metrics.density, metrics.widthPixels);
		} else {
			screenWidth = metrics.widthPixels;
		}
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		if (screenHeight != 0) {
			return screenHeight;
		}
		DisplayMetrics metrics = getDisplayMetrics(context);
		if (sdkVersion >= Build.VERSION_CODES.DONUT) {
			screenHeight = scaleByDensity(context, metrics.density, metrics.heightPixels);
		} else {
			screenHeight = metrics.heightPixels;
		}
		return screenHeight;
	}

	public static int getDensityDpi(Context context) {
		// The cache is skipped while the value is 0, so a 0 reading is fetched again on the next
		// call.
		if (densityDpi != 0) {
			return densityDpi;
		}
		DisplayMetrics metrics = getDisplayMetrics(context);
		densityDpi = metrics.densityDpi;
		return densityDpi;
	}

	public static String getOrientation(Context context) {
		// Landscape gives "l" and portrait "p". Any other value leaves the previous result in the
		// static field, which is null if neither case has ever matched.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "l";
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = "p";
		}

		return orientation;
	}

	/**
	 * The operator is re-read each call; if reading throws, the last stored value is returned
	 * instead.
	 */
	public static String getNetworkOperator(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = telephonyManager.getNetworkOperator();
		} catch (Exception e) {

		}
		return networkOperator;
	}

	public static String getNetworkType(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkType = String.valueOf(telephonyManager.getNetworkType());
		} catch (Exception e) {

		}
		return networkType;
	}

	public static String getNetworkConnType(Context context) {
		String connectTypeString = "unknow";
		NetworkInfo networkInfo = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Exception e) {

		}
		// No active network returns null and leaves networkConnType unchanged. Mobile gives "ed",
		// Wi-Fi "wi", and any other type "unknow".
		if (networkInfo == null) {
			return null;
		}
		int type = networkInfo.getType();

		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			connectTypeString = "ed";
			break;
		case ConnectivityManager.TYPE_WIFI:
			connectTypeString = "wi";
			break;
		}
		networkConnType = connectTypeString;
		return networkConnType;
	}

	public static String getMarketInfo(Context context) {
		if (marketInfo != null) {
			return marketInfo;
		}

		try {
			PackageManager packageManager = context.getPackageManager();
			ResolveInfo info = packageManager.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qq.e")), PackageManager.MATCH_DEFAULT_ONLY);
			if (info == null) {
				return null;
			}
			ActivityInfo aInfo = info.activityInfo;
			if (aInfo == null) {
				return null;
			}

			PackageInfo pInfo = packageManager.getPackageInfo(aInfo.packageName, 0);
			if (pInfo == null) {
				return null;
			}

			marketInfo = pInfo.versionCode + "_" + aInfo.packageName;
			return marketInfo;

		} catch (NameNotFoundException e) {
			// ignore
			return null;
		}
	}

	/**
	 * The cast requires an Activity context; any other context throws ClassCastException.
	 */
	private static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	private static int scaleByDensity(Context context, float density, int pixels) {
		// Without FLAG_SUPPORTS_SCREEN_DENSITIES the raw pixel count is returned, as on pre-DONUT
		// levels.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0) {
			return (int) (pixels / density);
		} else {
			return pixels;
		}
	}
}
