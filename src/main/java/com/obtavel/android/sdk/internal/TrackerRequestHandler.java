/*
 * Sends a GET request to a tracking URL with the given user agent on the AsyncTask thread pool,
 * reads the body as UTF-8 text, and reports the result or the error to the optional handler.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class TrackerRequestHandler {

	public static void track(final String url, final String userAgent, final TrackerResponseHandler responseHandler) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... parameters) {
				String trackerUrl = parameters[0];

				HttpURLConnection urlConnection = null;
				InputStream inputStream = null;

				try {
					urlConnection = (HttpURLConnection)new URL(trackerUrl).openConnection();
					urlConnection.setRequestProperty("User-Agent", userAgent);
					inputStream = new BufferedInputStream(urlConnection.getInputStream());

					int numberOfBytesRead = -1;
					byte[] buffer = new byte[8192];
					StringBuilder stringBuilder = new StringBuilder(buffer.length);

					while ((numberOfBytesRead = inputStream.read(buffer)) != -1) {
						stringBuilder.append(new String(buffer, 0, numberOfBytesRead, "UTF-8"));
					}

					return stringBuilder.toString();
				} catch (Exception e) {
					// Errors are reported from the background thread, not the main thread; null is
					// then returned, so onPostExecute reports nothing more.
					if (responseHandler != null) responseHandler.processTrackerError(e);
				} finally {
					if (inputStream != null) { try { inputStream.close(); } catch (Exception e) {} }
					if (urlConnection != null) urlConnection.disconnect();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread; an empty body is still delivered as an empty string.
				if (result != null && responseHandler != null) responseHandler.processTrackerResponse(result);
			}
		};

		// The thread-pool executor lets tracking calls run in parallel instead of queueing on the
		// serial default executor.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
}
