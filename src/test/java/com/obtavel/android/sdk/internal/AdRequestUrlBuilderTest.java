/*
 * Tests how the ad request URL is built from settings and device state, which Robolectric shadows
 * fake. The scheme follows the secure connection setting, and the query carries fixed leading
 * parameters, connection type, keywords, extras and a location filtered by LocationSetting.
 * request builds for ad unit j8 with the extra gender=f and parses the result so single parameters
 * can be read. The last test checks byte lookups of the error code and location setting enums.
 */
package com.obtavel.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.obtavel.android.sdk.AdTestCase;
import com.obtavel.android.sdk.LocationSetting;
import com.obtavel.android.sdk.ObtaVelErrorCode;
import com.obtavel.android.sdk.ObtaVelSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

public class AdRequestUrlBuilderTest extends AdTestCase {

    private Uri request(String keywords) {
        AdRequestUrlBuilder builder = new AdRequestUrlBuilder(application, "j8", keywords);
        builder.setExtraParams(Collections.singletonMap("gender", "f"));
        return Uri.parse(builder.getAdRequestUrl());
    }

    private void network(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The given network type is made the active, connected network that the builder reads.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void buildsTheRequestFromSettingsAndDeviceData() {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Permission is granted before the network is faked. Wifi gives ct=2 below, and mobile
        // gives ct=3.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        network(ConnectivityManager.TYPE_WIFI);
        ObtaVelSettings.setSecureConnection(true);

        Uri request = request("sports");
        assertEquals("https", request.getScheme());
        // The prefix fixes the order of the first parameters, v, mr and id, right after the server
        // setting; the checks after it don't depend on order.
        assertTrue(request.toString().startsWith("https://" + adServer.adServerSetting() + "?v=2.0.3&mr=1&id=j8&"));
        assertEquals("sha:fe5567e8d769550852182cdf69d74bb16dff8e29", request.getQueryParameter("udid"));
        assertEquals("0", request.getQueryParameter("dnt"));
        assertEquals("2", request.getQueryParameter("ct"));
        assertEquals("sports", request.getQueryParameter("q"));
        assertEquals("f", request.getQueryParameter("gender"));
        assertEquals(application.getPackageName(), request.getQueryParameter("pn"));
        assertEquals("320", request.getQueryParameter("w"));
        // These match the test device's default screen width and portrait orientation.
        assertEquals("p", request.getQueryParameter("o"));

        ObtaVelSettings.setSecureConnection(false);
        network(ConnectivityManager.TYPE_MOBILE);
        request = request(null);
        assertEquals("http", request.getScheme());
        assertEquals("3", request.getQueryParameter("ct"));
        // Null keywords still send q, as an empty value.
        assertEquals("", request.getQueryParameter("q"));
    }

    @Test
    public void sendsTheLocationAsTheSettingAllows() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4219983);
        fix.setLongitude(-122.0840575);
        fix.setTime(1000);
        Location older = new Location(LocationManager.NETWORK_PROVIDER);
        older.setLatitude(1.5);
        older.setLongitude(2.5);
        // The GPS fix, which is also the newer one, is the one expected in ll.
        older.setTime(10);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);

        // Without location permission, ll is empty even though both providers are on.
        assertEquals("not permitted", "", request(null).getQueryParameter("ll"));

        // Coarse permission alone is granted, yet NORMAL still sends the full coordinates.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ObtaVelSettings.setLocationSetting(LocationSetting.NORMAL);
        assertEquals("37.4219983,-122.0840575", request(null).getQueryParameter("ll"));

        ObtaVelSettings.setLocationSetting(LocationSetting.TRUNCATED);
        ObtaVelSettings.setLocationPrecision(2);
        // With TRUNCATED and precision 2, 37.4219983 and -122.0840575 are sent with two decimal
        // places.
        assertEquals("37.42,-122.08", request(null).getQueryParameter("ll"));

        ObtaVelSettings.setLocationSetting(LocationSetting.DISABLED);
        // DISABLED sends no location even with permission.
        assertEquals("", request(null).getQueryParameter("ll"));
    }

    @Test
    public void looksUpErrorCodesAndLocationSettingsByByte() {
        assertEquals(ObtaVelErrorCode.NO_FILL, ObtaVelErrorCode.valueOf((byte) 1));
        assertEquals("No ad found.", ObtaVelErrorCode.NO_FILL.getDescription());
        assertEquals(ObtaVelErrorCode.CANCELLED, ObtaVelErrorCode.valueOf((byte) 4));
        // An unknown byte gives null, not an exception: 5 here, and 0 for location settings below.
        assertNull(ObtaVelErrorCode.valueOf((byte) 5));
        assertEquals(LocationSetting.TRUNCATED, LocationSetting.valueOf((byte) 2));
        assertEquals(LocationSetting.DISABLED, LocationSetting.valueOf((byte) 3));
        assertNull(LocationSetting.valueOf((byte) 0));
    }
}
