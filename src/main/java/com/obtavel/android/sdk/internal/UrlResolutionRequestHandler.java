/*
 * Follows HTTP redirects one hop at a time on a background thread to find the last http URL in the
 * chain, then passes it to the handler on the main thread or reports an error.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.obtavel.android.sdk.internal.util.IntentUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class UrlResolutionRequestHandler {

	public static void resolve(String trackingUrl, final UrlResolutionResponseHandler urlResolutionResponseHandler) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... parameters) {
				// Returning null makes onPostExecute report an error.
				if (parameters == null || parameters.length == 0) return null;

				String targetUrl = null;

				int count = 0;
				String url = parameters[0];
				// follows at most 10 redirects; a failed request is tried again with the same URL
				while (url != null && count++ < 10 && IntentUtil.isHttpUrl(url)) {
					// Keeps the last http URL that was tried, so a redirect to a non-http Location
					// ends the loop and returns the URL that pointed to it.
					targetUrl = url;
					HttpURLConnection urlConnection = null;

					try {
						urlConnection = (HttpURLConnection)new URL(url).openConnection();
						// Automatic redirects are turned off so that each hop is seen here and
						// checked with isHttpUrl.
						urlConnection.setInstanceFollowRedirects(false);
						int responseCode = urlConnection.getResponseCode();
						if (responseCode >= 300 && responseCode < 400) {
							// A missing Location header gives null, which ends the loop.
							url = urlConnection.getHeaderField("Location");
						} else {
							url = null;
						}
					} catch (IOException e) {
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}

				return targetUrl;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// The handler is called without a null check, so a handler must always be passed.
				urlResolutionResponseHandler.processUrlResolutionError();
			}

			@Override
			protected void onPostExecute(String url) {
				super.onPostExecute(url);

				// A null result and a cancelled task both go to onCancelled, so the handler's
				// error method covers both cases.
				if (!super.isCancelled() && url != null) {
					urlResolutionResponseHandler.processUrlResolutionResponse(url);
				} else {
					onCancelled();
				}
			}
		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trackingUrl);
	}
}
