/*
 * Runs one ad request off the main thread. doInBackground takes the first RequestData, asks the
 * AdRequestUrlBuilder for a fresh URL, and hands both to the subclass's httpGet. onPostExecute
 * then passes the result to the AdResponseHandler on the main thread.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

    private AdRequestUrlBuilder adRequestUrlBuilder;

    private AdResponseHandler adResponseHandler;

    public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        this.adRequestUrlBuilder = adRequestUrlBuilder;
        this.adResponseHandler = adResponseHandler;
    }

    @Override
    protected AdResponse doInBackground(RequestData... params) {
        // With no RequestData passed, no request is made and null is the result.
        return 0 < params.length ? httpGet(params[0], this.adRequestUrlBuilder.getAdRequestUrl()) : null;
    }

    protected AdResponseHandler getResponseHandler() {
        return this.adResponseHandler;
    }

    public abstract AdResponse httpGet(RequestData requestData, String adRequestUrl);

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        if (null != this.adResponseHandler) {
            // A null error code is read as success. Any code set by httpGet, such as NO_FILL or
            // SERVER_ERROR, goes to processError instead.
            if (null == adResponse.getErrorCode()) {
                this.adResponseHandler.processResponse(adResponse);
            } else {
                this.adResponseHandler.processError(adResponse);
            }
        }
    }
}
