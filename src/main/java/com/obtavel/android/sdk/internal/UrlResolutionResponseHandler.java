package com.obtavel.android.sdk.internal;

/**
 * Hears the end of a URL resolution: the last http(s) URL reached, or an error.
 */
public interface UrlResolutionResponseHandler {

	void processUrlResolutionResponse(String url);

	void processUrlResolutionError();
}
