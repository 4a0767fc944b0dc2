/*
 * Maps a one-byte code to a network type, with a lookup map filled in a static block once all
 * constants exist. toNetworkType turns a TelephonyManager network-type constant into MOBILE or
 * WIFI. AdRequestUrlBuilder compares the result against WIFI to pick the connection-type value it
 * sends.
 */
package com.obtavel.android.sdk.internal;

import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public enum NetworkType {
    UNKNOWN(NetworkType.NETWORK_TYPE_UNKNOWN),
    ETHERNET(NetworkType.NETWORK_TYPE_ETHERNET),
    WIFI(NetworkType.NETWORK_TYPE_WIFI),
    MOBILE(NetworkType.NETWORK_TYPE_MOBILE);
    private static final byte NETWORK_TYPE_ETHERNET = 0x01;
    private static final byte NETWORK_TYPE_MOBILE = 0x03;
    private static final byte NETWORK_TYPE_UNKNOWN = 0x00;
    private static final byte NETWORK_TYPE_WIFI = 0x02;
    private static final Map<Byte, NetworkType> NETWORK_TYPE_MAP = new HashMap<Byte, NetworkType>();

    static {
        for (NetworkType networkType : NetworkType.values()) {
            NETWORK_TYPE_MAP.put(networkType.getValue(), networkType);
        }
    }

    private byte value;

    private NetworkType(byte value) {
        setValue(value);
    }

    private void setValue(byte value) {
        this.value = value;
    }

    /**
     * Only the five listed TelephonyManager values, UNKNOWN included, give MOBILE. Any other int
     * gives WIFI, and this method never returns UNKNOWN or ETHERNET.
     */
    public static NetworkType toNetworkType(final int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkType.MOBILE;
            default:
                return NetworkType.WIFI;
        }
    }

    /**
     * For example, (byte) 0x02 gives WIFI, and a code not listed, such as 0x04, gives null.
     */
    public static NetworkType valueOf(byte value) {
        return NETWORK_TYPE_MAP.get(value);
    }

    public byte getValue() {
        return this.value;
    }
}
