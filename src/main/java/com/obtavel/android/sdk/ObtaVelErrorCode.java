/*
 * Lists the kinds of ad request failure, each with a byte code from 1 to 4 and a readable
 * description. The constructor stores both values. A static block then indexes every constant by
 * its code, and valueOf(byte) turns a received code back into a constant.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ObtaVelErrorCode {
	NO_FILL(ObtaVelErrorCode.OBTAVEL_ERROR_CODE_NO_FILL, ObtaVelErrorCode.OBTAVEL_ERROR_CODE_NO_FILL_DESCRIPTION),
	SERVER_ERROR(ObtaVelErrorCode.OBTAVEL_ERROR_CODE_SERVER_ERROR, ObtaVelErrorCode.OBTAVEL_ERROR_CODE_SERVER_ERROR_DESCRIPTION),
	INTERNAL_ERROR(ObtaVelErrorCode.OBTAVEL_ERROR_CODE_INTERNAL_ERROR, ObtaVelErrorCode.OBTAVEL_ERROR_CODE_INTERNAL_ERROR_DESCRIPTION),
	CANCELLED(ObtaVelErrorCode.OBTAVEL_ERROR_CODE_CANCELLED, ObtaVelErrorCode.OBTAVEL_ERROR_CODE_CANCELLED_DESCRIPTION);
	
	// Private	
	
	private static final Map<Byte, ObtaVelErrorCode> OBTAVEL_ERROR_CODE_MAP = new HashMap<Byte, ObtaVelErrorCode>();
	
	static {
		for(ObtaVelErrorCode ec : values()) {
			OBTAVEL_ERROR_CODE_MAP.put(ec.getValue(), ec);
		}
	}
	
	private ObtaVelErrorCode(byte value, String description) {
		this.setValue(value);
		this.setDescription(description);
	}
		
	/**
	 * These are constant variables, which is why the enum constants declared above can use them as
	 * constructor arguments. The codes must stay distinct, or the map keeps only the last constant
	 * for a shared code.
	 */
	private static final byte OBTAVEL_ERROR_CODE_NO_FILL				= 1;
	private static final byte OBTAVEL_ERROR_CODE_SERVER_ERROR			= 2;
	private static final byte OBTAVEL_ERROR_CODE_INTERNAL_ERROR			= 3;
	private static final byte OBTAVEL_ERROR_CODE_CANCELLED				= 4;
	
	private static final String OBTAVEL_ERROR_CODE_NO_FILL_DESCRIPTION				= "No ad found.";
	private static final String OBTAVEL_ERROR_CODE_SERVER_ERROR_DESCRIPTION			= "Unable to connect to obtaVel AdServer.";
	private static final String OBTAVEL_ERROR_CODE_INTERNAL_ERROR_DESCRIPTION		= "Unable to serve ad due to invalid internal state.";
	private static final String OBTAVEL_ERROR_CODE_CANCELLED_DESCRIPTION			= "Ad request was cancelled.";
	
	private void setDescription(String description) {
		this.description = description;
	}
	
	private void setValue(byte value) {
		this.value = value;
	}
	
	// Properties
	
	private String description;
	
	public String getDescription() {
		return this.description;
	}
	
	private byte value;
	
	public byte getValue() {
		return this.value;
	}
	
	// Public
	
	public static ObtaVelErrorCode valueOf(byte value) {
		// A code outside 1 to 4 yields null rather than an exception, so callers must check the
		// result.
		return (OBTAVEL_ERROR_CODE_MAP.get(value));
	}

}
