package com.obtavel.android.sdk.internal;

/**
 * Hears the end of a tracker request.
 */
public interface TrackerResponseHandler {

	void processTrackerResponse(String response);

	void processTrackerError(Throwable throwable);
}
