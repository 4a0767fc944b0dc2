/*
 * Collects the device, app, network and user-identifier values that ad requests read, held in one
 * lazily created instance per process. Values that do not change are read once in the constructor:
 * user agent, build fields, app version, operator and country. Display metrics, orientation,
 * network type, location and time zone are read again on each call. The user identifier and its
 * do-not-track flag are fetched on the first getUserIdentifier call and cached, so isDoNotTrack
 * reports false until that call has run.
 */
package com.obtavel.android.sdk.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class RequestData {

	/**
	 * Volatile so that a thread passing the unlocked check in getInstance sees a fully built
	 * object, not one still under construction.
	 */
	private static volatile RequestData REQUEST_DATA;

	private final Context context;
	private String appVersion;
	private String deviceManufacturer;
	private String deviceModel;
	private String deviceProduct;
	private String isoCountryCode;
	private String networkOperator;
	private String networkOperatorName;
	/**
	 * Set only inside getUserIdentifier; stays false when no advertiser info is returned.
	 */
	private boolean doNotTrack = false;
	private String userAgent;
	private String userIdentifier;
	/**
	 * Marks that the lookup has run even if it returned null, so a failed lookup is not repeated
	 * and userIdentifier then stays null.
	 */
	private boolean isUserIdentifierSet;

	private RequestData(Context context) {
		// The application context is kept so the process-wide instance does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();

		userAgent = getUserAgent(this.context);

		deviceManufacturer = Build.MANUFACTURER;
		deviceModel = Build.MODEL;
		deviceProduct = Build.PRODUCT;

		appVersion = getAppVersion(context);

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		networkOperator = telephonyManager.getNetworkOperator();
		// On CDMA phones with a ready SIM, the SIM operator code replaces the network operator
		// code.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			networkOperator = telephonyManager.getSimOperator();
		}

		isoCountryCode = telephonyManager.getNetworkCountryIso();

		// A SecurityException here leaves the name null instead of failing construction.
		try { networkOperatorName = telephonyManager.getNetworkOperatorName(); }
		catch (SecurityException securityException) { networkOperatorName = null; }
	}

	private static String getAppVersion(Context context) {
		try {
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			// Any failure, such as a package-not-found error, yields a null version instead of an
			// exception.
			return packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (Exception e) { return null; }
	}

	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static RequestData getInstance(Context context) {
		RequestData requestData = REQUEST_DATA;

		if (requestData == null) {
			synchronized (RequestData.class) {
				// Read again under the lock so two threads that both saw null build only one
				// instance.
				requestData = REQUEST_DATA;

				if (requestData == null) {
					requestData = REQUEST_DATA = new RequestData(context);
				}
			}
		}

		return requestData;
	}

	private String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	public String getAppVersion() {
		return appVersion;
	}

	public float getDensity() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getRealMetrics(displayMetrics);

		return displayMetrics.density;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceProduct() {
		return deviceProduct;
	}

	public String getIsoCountryCode() {
		return isoCountryCode;
	}

	public String getLocation() {
		Location location = LocationService.getLastKnownLocation(context, ObtaVelSettings.getLocationSetting(), ObtaVelSettings.getLocationPrecision());
		// Gives "latitude,longitude", or an empty string when no location is available.
		return location != null ? String.format("%s,%s", location.getLatitude(), location.getLongitude()) : "";
	}

	public String getNetworkOperator() {
		return networkOperator;
	}

	public String getNetworkOperatorName() {
		return networkOperatorName;
	}

	public NetworkType getNetworkType() {
		// Stays -1 when the network-state permission is missing or there is no active network;
		// that value is still passed to toNetworkType.
		int networkType = -1;

		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (networkInfo != null) networkType = networkInfo.getType();
		}

		return NetworkType.toNetworkType(networkType);
	}

	public String getOrientation() {
		// "u" is returned for any orientation other than portrait or landscape.
		String orientation = "u";

		int configurationOrientation = context.getResources().getConfiguration().orientation;
		if (configurationOrientation == Configuration.ORIENTATION_PORTRAIT) orientation = "p";
		else if (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE) orientation = "l";

		return orientation;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public int getScreenHeight() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getRealMetrics(displayMetrics);

		// Converts real pixels to density-independent units; for example, 1920 px at density 3.0
		// gives 640.
		return (int)(displayMetrics.heightPixels / displayMetrics.density);
	}

	public int getScreenWidth() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getRealMetrics(displayMetrics);

		return (int)(displayMetrics.widthPixels / displayMetrics.density);
	}

	public String getTimeZone() {
		// The "Z" pattern gives an offset such as "+0530" or "-0800"; Locale.US keeps the digits
		// ASCII.
		SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(new Date());
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Synchronized so the advertiser lookup runs once even when called from several threads.
	 */
	public synchronized String getUserIdentifier() {
		if (!isUserIdentifierSet) {
			AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);
			if (advertiserInfo != null) {
				// The identifier is the type's identifier prefix followed directly by the
				// advertiser ID.
				userIdentifier = advertiserInfo.getDeviceInfoType().getIdentifier() + advertiserInfo.getAdvertiserId();
				doNotTrack = advertiserInfo.isLimitAdTrackingEnabled();
			}
			isUserIdentifierSet = true;
		}

		return userIdentifier;
	}

	public boolean isDoNotTrack() {
		return doNotTrack;
	}
}
