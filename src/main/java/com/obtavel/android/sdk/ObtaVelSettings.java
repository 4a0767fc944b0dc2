/*
 * Holds process-wide SDK options in static fields with plain getters and setters. The defaults are
 * secure connection true, location setting TRUNCATED, location precision 6, prefetch true, plus an
 * ad server address. Setters store values as given, with no range or null checks.
 */
package com.obtavel.android.sdk;

public final class ObtaVelSettings {
	
	// Private
	
	private static final int DEFAULT_LOCATION_PRECISION = 6;

	private static boolean SECURE_CONNECTION = true;
	private static LocationSetting LOCATION_SETTING = LocationSetting.TRUNCATED;
	private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
	private static boolean PREFETCH = true;
	private static String AD_SERVER = "ads.adserver.example/m/v1/ad";
	
	// Properties
	
	public static final String SDK_VERSION = "2.0.3";
	
	/**
	 * Host, optional port and path of the ad server, without the scheme.
	 */
	public static String getAdServer() {
		return (AD_SERVER);
	}
	
	public static int getLocationPrecision() {
		return (LOCATION_PRECISION);
	}
	
	public static LocationSetting getLocationSetting() {
		return (LOCATION_SETTING);
	}
	
	public static boolean getPrefetch() {
		return (PREFETCH);
	}
	
	public static boolean isSecureConnection() {
		return (SECURE_CONNECTION);
	}
	
	public static void setAdServer(String value) {
		AD_SERVER = value;
	}
	
	/**
	 * Any int is accepted, including zero and negative values.
	 */
	public static void setLocationPrecision(int value) {
		LOCATION_PRECISION = value;
	}
	
	public static void setLocationSetting(LocationSetting value) {
		LOCATION_SETTING = value;
	}
	
	public static void setPrefetch(boolean value) {
		PREFETCH = value;
	}
	
	public static void setSecureConnection(boolean value) {
		SECURE_CONNECTION = value;
	}

}
