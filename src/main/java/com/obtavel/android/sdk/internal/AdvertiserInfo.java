/*
 * Immutable holder pairing an advertiser id with its DeviceInfoType and the device's
 * limit-ad-tracking flag. All three values are fixed at construction.
 */
package com.obtavel.android.sdk.internal;

public final class AdvertiserInfo {

    private DeviceInfoType deviceInfoType;

    private String advertiserId;

    private boolean limitAdTrackingEnabled;

    public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public DeviceInfoType getDeviceInfoType() {
        return deviceInfoType;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
