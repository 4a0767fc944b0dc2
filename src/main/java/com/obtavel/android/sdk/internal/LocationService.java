package com.obtavel.android.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.obtavel.android.sdk.LocationSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Gives the device's newest last-known location as the location setting allows.
 */
public final class LocationService {

	/**
	 * Returns null when the setting is DISABLED, when neither fine nor coarse location is granted,
	 * or when no provider has a fix. TRUNCATED gives a copy cut, not rounded, to precision decimal
	 * places; NORMAL gives the fix as it is.
	 */
	public static Location getLastKnownLocation(Context context, LocationSetting locationSetting, int precision) {
		if (locationSetting == LocationSetting.DISABLED) return null;

		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		// Only the enabled providers that the granted permission reaches are asked.
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
		}

		if (newest == null || locationSetting != LocationSetting.TRUNCATED) return newest;

		Location truncated = new Location(newest);
		truncated.setLatitude(truncate(newest.getLatitude(), precision));
		truncated.setLongitude(truncate(newest.getLongitude(), precision));
		return truncated;
	}

	private static double truncate(double value, int precision) {
		return BigDecimal.valueOf(value).setScale(precision, RoundingMode.DOWN).doubleValue();
	}
}
