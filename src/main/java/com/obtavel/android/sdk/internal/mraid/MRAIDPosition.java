/*
 * Maps the six position strings, such as "top-left" or "bottom-center", to enum constants and
 * back.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for positions.
 */
public enum MRAIDPosition {
    TOPLEFT("top-left"),
    TOPRIGHT("top-right"),
    BOTTOMLEFT("bottom-left"),
    BOTTOMRIGHT("bottom-right"),
    TOPCENTER("top-center"),
    BOTTOMCENTER("bottom-center");

    private static final String TOPLEFT_VALUE = "top-left";
    private static final String TOPRIGHT_VALUE = "top-right";
    private static final String BOTTOMLEFT_VALUE = "bottom-left";
    private static final String BOTTOMRIGHT_VALUE = "bottom-right";
    private static final String TOPCENTER_VALUE = "top-center";
    private static final String BOTTOMCENTER_VALUE = "bottom-center";

    private static final Map<String, MRAIDPosition> VALUE_TYPE_MAP =
            new HashMap<String, MRAIDPosition>();

    static {
        // The map is built after all constants exist, since enum constructors cannot reach static
        // fields.
        for (final MRAIDPosition position : MRAIDPosition.values()) {
            VALUE_TYPE_MAP.put(position.getValue(), position);
        }
    }

    /**
     * Lookup is exact: forValue("top-center") gives TOPCENTER, while "topcenter" or "Top-Center"
     * gives null, so callers must handle a null result.
     */
    public static MRAIDPosition forValue(final String value) {
        return VALUE_TYPE_MAP.get(value);
    }

    private final String value;

    private MRAIDPosition(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
