/*
 * Maps a one-byte device-info code to an enum constant, each with a short string tag. The codes
 * are compile-time constants referenced by qualified name, so the enum constants can use them
 * before their declarations. The static block fills the lookup map after all constants exist.
 */
package com.obtavel.android.sdk.internal;

import java.util.HashMap;
import java.util.Map;

public enum DeviceInfoType {
    IFA(DeviceInfoType.DEVICE_INFO_TYPE_IFA, DeviceInfoType.DEVICE_INFO_TYPE_IFA_IDENTIFIER),
    SHA(DeviceInfoType.DEVICE_INFO_TYPE_SHA1, DeviceInfoType.DEVICE_INFO_TYPE_SHA_IDENTIFIER);
    private static final byte DEVICE_INFO_TYPE_IFA = 0x01;
    private static final String DEVICE_INFO_TYPE_IFA_IDENTIFIER = "ifa:";
    private static final byte DEVICE_INFO_TYPE_SHA1 = 0x02;
    private static final String DEVICE_INFO_TYPE_SHA_IDENTIFIER = "sha:";
    private static final Map<Byte, DeviceInfoType> DEVICE_INFO_TYPE_MAP = new HashMap<Byte, DeviceInfoType>();

    static {
        for (DeviceInfoType deviceInfoType : DeviceInfoType.values()) {
            DEVICE_INFO_TYPE_MAP.put(deviceInfoType.getValue(), deviceInfoType);
        }
    }

    private String identifier;

    private byte value;

    private DeviceInfoType(byte value, String identifier) {
        setValue(value);
        setIdentifier(identifier);
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private void setValue(byte value) {
        this.value = value;
    }

    /**
     * Looks the code up in the map. For example, (byte) 0x02 gives SHA, and a code not listed
     * gives null.
     */
    public static DeviceInfoType valueOf(byte value) {
        return DEVICE_INFO_TYPE_MAP.get(value);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public byte getValue() {
        return this.value;
    }
}
