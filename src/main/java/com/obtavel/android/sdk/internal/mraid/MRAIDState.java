/*
 * Maps the ad state strings loading, default, expanded, resized and hidden to enum constants and
 * back.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for MRAID states.
 */
public enum MRAIDState {
    LOADING("loading"),

    DEFAULT("default"),

    EXPANDED("expanded"),
    RESIZED("resized"),

    HIDDEN("hidden");

    private static final String LOADING_VALUE = "loading";
    private static final String DEFAULT_VALUE = "default";
    private static final String EXPANDED_VALUE = "expanded";
    private static final String RESIZED_VALUE = "resized";
    private static final String HIDDEN_VALUE = "hidden";

    private static final Map<String, MRAIDState> VALUE_TYPE_MAP =
            new HashMap<String, MRAIDState>();

    static {
        // Filled in a static block, after the constants are constructed, since enum constructors
        // cannot reach static fields.
        for (final MRAIDState state : MRAIDState.values()) {
            VALUE_TYPE_MAP.put(state.getValue(), state);
        }
    }

    /**
     * forValue("resized") gives RESIZED; any other spelling, including "Resized", gives null.
     */
    public static MRAIDState forValue(final String value) {
        return VALUE_TYPE_MAP.get(value);
    }

    private final String value;

    private MRAIDState(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
