package com.obtavel.android.sdk.internal.util;

import android.content.Context;
import android.provider.Settings;

import com.obtavel.android.sdk.internal.AdvertiserInfo;
import com.obtavel.android.sdk.internal.DeviceInfoType;

import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Finds the identifier sent as udid. Runs on a background thread, since the Google Play services
 * lookup blocks.
 */
public final class AdvertisingInfoUtil {

    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * The advertising id where the app has Google Play services' ads identifier library, found by
     * reflection so that the SDK needs no compile-time dependency; else the SHA-1 of ANDROID_ID;
     * else null.
     */
    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        try {
            Method getAdvertisingIdInfo = Class.forName(ADVERTISING_ID_CLIENT).getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getAdvertisingIdInfo.invoke(null, context);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            boolean limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            if (id != null) {
                return new AdvertiserInfo(DeviceInfoType.IFA, id, limitAdTracking);
            }
        } catch (Exception e) {
            // No Google Play services, or it failed: fall back to ANDROID_ID.
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        return new AdvertiserInfo(DeviceInfoType.SHA, sha1(androidId), false);
    }

    private static String sha1(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-1 and UTF-8 are always present.
            throw new IllegalStateException(e);
        }
    }
}
