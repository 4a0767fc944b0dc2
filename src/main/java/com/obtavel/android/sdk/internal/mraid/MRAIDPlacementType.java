/*
 * Maps the placement strings "inline" and "interstitial" to enum constants and back through
 * getValue and forValue.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for placement types.
 */
public enum MRAIDPlacementType {
    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private static final String INLINE_VALUE = "inline";
    private static final String INTERSTITIAL_VALUE = "interstitial";

    private static final Map<String, MRAIDPlacementType> VALUE_TYPE_MAP =
            new HashMap<String, MRAIDPlacementType>();

    static {
        // Filled in a static block because enum constructors cannot touch static fields; each
        // constant is keyed by its string.
        for (final MRAIDPlacementType state : MRAIDPlacementType.values()) {
            VALUE_TYPE_MAP.put(state.getValue(), state);
        }
    }

    /**
     * Returns null for any string not listed, including a different case.
     */
    public static MRAIDPlacementType forValue(final String value) {
        return VALUE_TYPE_MAP.get(value);
    }

    private final String value;

    private MRAIDPlacementType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
