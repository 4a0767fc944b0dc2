package com.obtavel.android.sdk.internal;

/**
 * Hears the end of an ad request on the UI thread.
 */
public interface AdResponseHandler {

    void processResponse(AdResponse adResponse);

    void processError(AdResponse adResponse);
}
