/*
 * Performs the ad request with HttpURLConnection and returns a DefaultAdResponse. The body is read
 * only for HTTP 200, and only when a response handler is present. Tracking URLs come from response
 * headers. The final error code depends on the status, on any exception, and in the end on whether
 * a non-blank body was read.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.Build;

import com.obtavel.android.sdk.ObtaVelErrorCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class DefaultRequestHandler extends AdRequestHandler {

    public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        super(adRequestUrlBuilder, adResponseHandler);
    }

    @Override
    public AdResponse httpGet(RequestData requestData, String adRequestUrl) {
        DefaultAdResponse adResponse = new DefaultAdResponse();
        adResponse.setURL(adRequestUrl);
        StringBuilder responseBuilder = new StringBuilder();
        String clickTrackingUrl = null;
        String impressionTrackingUrl = null;
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // The URL comes from AdRequestUrlBuilder, so each request carries fresh device values.
            httpURLConnection = (HttpURLConnection) new URL(adRequestUrl).openConnection();
            httpURLConnection.setRequestProperty("User-Agent", requestData.getUserAgent());
            // Connecting and reading each get their own ten-second limit. Running out of either
            // throws, which ends up in the catch below.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(10000);
            // The input stream is opened before the status is checked. For an error status,
            // HttpURLConnection throws here, so the error lands in the catch as INTERNAL_ERROR
            // rather than SERVER_ERROR.
            bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            // Without a response handler the body is never read, so the response stays empty and
            // ends up as NO_FILL.
            if (HttpURLConnection.HTTP_OK == httpURLConnection.getResponseCode() && null != getResponseHandler()) {
                // The click and impression tracking URLs come from these two response headers.
                // Each is null when its header is absent.
                clickTrackingUrl = httpURLConnection.getHeaderField("X-Clickthrough");
                impressionTrackingUrl = httpURLConnection.getHeaderField("X-Imptracker");
                byte[] responseByteArray = new byte[8092];
                int responseLength;
                // The bytes are decoded at once, so a character split across two reads stays whole.
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                while (-1 != (responseLength = bufferedInputStream.read(responseByteArray))) {
                    if (responseLength > 0) {
                        responseBytes.write(responseByteArray, 0, responseLength);
                    }
                }
                responseBuilder.append(responseBytes.toString("utf-8"));
            }
            // A status other than 200 that did not throw, such as 204, is marked SERVER_ERROR
            // here, before the empty-body check below.
            if (HttpURLConnection.HTTP_OK != httpURLConnection.getResponseCode()) {
                adResponse.setErrorCode(ObtaVelErrorCode.SERVER_ERROR);
            }
        } catch (Exception e) {
            adResponse.setException(e);
            adResponse.setErrorCode(ObtaVelErrorCode.INTERNAL_ERROR);
        } finally {
            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    // NO OP
                }
            }
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }
        // Surrounding whitespace is dropped. A blank body sets NO_FILL, even after SERVER_ERROR or
        // INTERNAL_ERROR was set, while any exception stays attached. The tracking URLs are kept
        // only when there is content.
        String response = responseBuilder.toString().trim();
        if (null == response || response.isEmpty()) {
            adResponse.setErrorCode(ObtaVelErrorCode.NO_FILL);
        } else {
            adResponse.setResponse(response);
            adResponse.setClickTrackingUrl(clickTrackingUrl);
            adResponse.setImpressionTrackingUrl(impressionTrackingUrl);
        }
        return adResponse;
    }
}
