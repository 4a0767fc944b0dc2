/*
 * Maps the orientation strings an ad uses to enum constants and back.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for orientation types.
 */
public enum MRAIDOrientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    NONE("none");

    private static final String PORTRAIT_VALUE = "portrait";
    private static final String LANDSCAPE_VALUE = "landscape";
    private static final String NONE_VALUE = "none";

    private static final Map<String, MRAIDOrientation> VALUE_TYPE_MAP =
            new HashMap<String, MRAIDOrientation>();

    static {
        // Enum constructors cannot touch static fields, so the lookup map is filled here once all
        // constants exist.
        for (final MRAIDOrientation orientation : MRAIDOrientation.values()) {
            VALUE_TYPE_MAP.put(orientation.getValue(), orientation);
        }
    }

    /**
     * Exact, case-sensitive match: forValue("landscape") gives LANDSCAPE, while an unknown string
     * or null gives null.
     */
    public static MRAIDOrientation forValue(final String value) {
        return VALUE_TYPE_MAP.get(value);
    }

    private final String value;

    private MRAIDOrientation(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
