/*
 * Builds the full ad request URL as a GET query string, reading device, network and locale values
 * from the shared RequestData at the moment of each call. The ad unit id and keywords are fixed
 * when the builder is created. Extra parameters can be set before the URL is built.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.net.Uri;

import com.obtavel.android.sdk.ObtaVelSettings;

import java.util.Date;
import java.util.Map;

public final class AdRequestUrlBuilder {

    private Context context;

    private String adUnitId;

    private String keywords;

    private Map<String, String> extraParams;

    protected AdRequestUrlBuilder(Context context, final String adUnitId, final String keywords) {
        // Only the application context is kept, so the builder holds no reference to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * Every call re-reads the RequestData instance and the ObtaVelSettings, so two calls can give
     * different URLs. Every value is passed through Uri.encode before it is appended.
     */
    protected synchronized String getAdRequestUrl() {
        RequestData requestData = RequestData.getInstance(this.context);
        String mccMnc = requestData.getNetworkOperator();
        String str_adUnitId = this.adUnitId;
        String str_deviceUniqueIdentifiers = requestData.getUserIdentifier();
        // Do-not-track is sent as "1" or "0".
        String str_dnt = requestData.isDoNotTrack() ? "1" : "0";
        String str_deviceName = String.format("%s %s %s",
                requestData.getDeviceManufacturer(),
                requestData.getDeviceModel(),
                requestData.getDeviceProduct());
        // WIFI is sent as "2". Every other NetworkType, including UNKNOWN, is sent as "3".
        String str_connectionType = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
        String str_carrierName = requestData.getNetworkOperatorName();
        String str_countryIso = requestData.getIsoCountryCode();
        // The carrier code is whatever follows the first three characters of the operator string.
        // For example, "310260" gives "260", and a string of three characters or fewer gives "". A
        // null operator gives "".
        String str_carrierCode = mccMnc == null ? "" : mccMnc.substring(Math.min(3, mccMnc.length()));
        String str_screenWidth = String.valueOf(requestData.getScreenWidth());
        String str_screenHeight = String.valueOf(requestData.getScreenHeight());
        String str_density = String.valueOf(requestData.getDensity());
        String str_orientation = requestData.getOrientation();
        String str_packageName = requestData.getPackageName();
        String str_timeZoneOffset = requestData.getTimeZone();
        String str_coordinates = requestData.getLocation();
        StringBuilder adUrlBuilder = new StringBuilder();
        // The scheme and server follow ObtaVelSettings on each call. The version and
        // mr=1 are fixed.
        adUrlBuilder.append(
                String.format("%s://%s?v=%s&mr=1",
                        ObtaVelSettings.isSecureConnection() ? "https" : "http",
                        ObtaVelSettings.getAdServer(),
                        ObtaVelSettings.SDK_VERSION));
        adUrlBuilder.append(String.format("&id=%s", Uri.encode(str_adUnitId)));
        adUrlBuilder.append(String.format("&udid=%s", Uri.encode(str_deviceUniqueIdentifiers)));
        adUrlBuilder.append(String.format("&dnt=%s", Uri.encode(str_dnt)));
        adUrlBuilder.append(String.format("&dn=%s", Uri.encode(str_deviceName)));
        adUrlBuilder.append(String.format("&ct=%s", Uri.encode(str_connectionType)));
        adUrlBuilder.append(String.format("&cn=%s", Uri.encode(str_carrierName)));
        adUrlBuilder.append(String.format("&iso=%s", Uri.encode(str_countryIso)));
        adUrlBuilder.append(String.format("&mnc=%s", Uri.encode(str_carrierCode)));
        adUrlBuilder.append(String.format("&mcc=%s", Uri.encode(mccMnc)));
        adUrlBuilder.append(String.format("&w=%s", Uri.encode(str_screenWidth)));
        adUrlBuilder.append(String.format("&h=%s", Uri.encode(str_screenHeight)));
        adUrlBuilder.append(String.format("&sc=%s", Uri.encode(str_density)));
        adUrlBuilder.append(String.format("&o=%s", Uri.encode(str_orientation)));
        adUrlBuilder.append(String.format("&pn=%s", Uri.encode(str_packageName)));
        adUrlBuilder.append(String.format("&z=%s", Uri.encode(str_timeZoneOffset)));
        adUrlBuilder.append(String.format("&ll=%s", Uri.encode(str_coordinates)));
        // A null keywords value is sent as an empty q= rather than being left out.
        adUrlBuilder.append(String.format("&q=%s", Uri.encode(null != this.keywords ? this.keywords : "")));
        // Extra parameters come after all fixed ones, in the map's iteration order. Keys are
        // encoded too, and a null value gives an empty value, so {"k": null} adds "&k=".
        if (null != this.extraParams && !this.extraParams.isEmpty()) {
            for (String key : this.extraParams.keySet()) {
                String value = this.extraParams.get(key);
                adUrlBuilder.append(String.format("&%s=%s", Uri.encode(key), Uri.encode(null != value ? value : "")));
            }
        }
        // The URL ends with the current time in milliseconds as a bare query item with no name, so
        // the URL differs on every call.
        adUrlBuilder.append(String.format("&%d", new Date().getTime()));
        return adUrlBuilder.toString();
    }

    /**
     * The map is stored by reference. It only affects URLs built after this call, and later
     * changes to the map show up in later URLs.
     */
    protected void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
