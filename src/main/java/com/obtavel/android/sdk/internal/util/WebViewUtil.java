package com.obtavel.android.sdk.internal.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its activity.
 */
public final class WebViewUtil {

    /**
     * When the activity is finishing, loading stops first, so that nothing goes on playing.
     */
    public static void onPause(WebView webView, boolean isFinishing) {
        if (isFinishing) {
            webView.stopLoading();
        }
        webView.onPause();
    }

    public static void onResume(WebView webView) {
        webView.onResume();
    }
}
