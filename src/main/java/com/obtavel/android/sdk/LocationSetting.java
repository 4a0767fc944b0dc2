/*
 * Maps three location modes to the fixed byte codes 1, 2 and 3, and back again. Each constant
 * stores its byte, and a static block fills a lookup map from those bytes once all constants
 * exist. valueOf(byte) then reads from that map.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum LocationSetting {
	NORMAL(LocationSetting.OBTAVEL_LOCATION_SETTING_NORMAL),
	TRUNCATED(LocationSetting.OBTAVEL_LOCATION_SETTING_TRUNCATED),
	DISABLED(LocationSetting.OBTAVEL_LOCATION_SETTING_DISABLED);
	
	// Private
	
	private static final Map<Byte, LocationSetting> OBTAVEL_LOCATION_SETTING_MAP = new HashMap<Byte, LocationSetting>();
	
	static {
		for(LocationSetting ls : values()) {
			OBTAVEL_LOCATION_SETTING_MAP.put(ls.getValue(), ls);
		}
	}
	
	private LocationSetting(byte value) {
		this.setValue(value);
	}
	
	private static final byte OBTAVEL_LOCATION_SETTING_DISABLED = 3;
	private static final byte OBTAVEL_LOCATION_SETTING_NORMAL = 1;
	private static final byte OBTAVEL_LOCATION_SETTING_TRUNCATED = 2;
	
	private void setValue(byte value) {
		this.value = value;
	}
	
	// Properties
	
	private byte value;
	
	public byte getValue() {
		return this.value;
	}
	
	// Public
	
	public static LocationSetting valueOf(byte value) {
		// Returns null for a byte with no constant, e.g. 0 or 4, and never throws. This overload
		// sits beside the built-in valueOf(String).
		return (OBTAVEL_LOCATION_SETTING_MAP.get(value));
	}

}
