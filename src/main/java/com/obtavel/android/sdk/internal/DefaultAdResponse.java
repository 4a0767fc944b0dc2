/*
 * Plain mutable AdResponse that httpGet fills in step by step. Every field starts as null. A null
 * errorCode is what AdRequestHandler treats as a successful response. The exception is kept
 * alongside the error code, so a handler can tell an internal failure apart from a server status.
 * The URL is set even when the request fails.
 */
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

public final class DefaultAdResponse implements AdResponse {

    private String clickTrackingUrl;

    private ObtaVelErrorCode errorCode;

    private Throwable exception;

    private String impressionTrackingUrl;

    private String response;

    private String url;

    @Override
    public String getClickTrackingUrl() {
        return this.clickTrackingUrl;
    }

    @Override
    public ObtaVelErrorCode getErrorCode() {
        return this.errorCode;
    }

    @Override
    public Throwable getException() {
        return this.exception;
    }

    @Override
    public String getImpressionTrackingUrl() {
        return this.impressionTrackingUrl;
    }

    @Override
    public String getResponse() {
        return this.response;
    }

    @Override
    public String getURL() {
        return this.url;
    }

    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    @Override
    public void setErrorCode(ObtaVelErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }
}
