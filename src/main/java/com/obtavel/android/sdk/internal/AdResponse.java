/*
 * Carries one ad request's outcome: the served response with its URL and its click and impression
 * tracking URLs on success, or an error code and exception on failure, both set and read through
 * these accessors.
 */
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

/**
 * The result of one ad request: a null error code means success.
 */
public interface AdResponse {

    String getClickTrackingUrl();

    ObtaVelErrorCode getErrorCode();

    Throwable getException();

    String getImpressionTrackingUrl();

    String getResponse();

    String getURL();

    void setClickTrackingUrl(String clickTrackingUrl);

    void setErrorCode(ObtaVelErrorCode errorCode);

    void setException(Throwable exception);

    void setImpressionTrackingUrl(String impressionTrackingUrl);

    void setResponse(String response);

    void setURL(String url);
}
