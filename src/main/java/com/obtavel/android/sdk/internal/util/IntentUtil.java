package com.obtavel.android.sdk.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells web links from deep links, and whether some app can handle an intent.
 */
public final class IntentUtil {

    /**
     * True for a URL whose scheme is http or https.
     */
    public static boolean isHttpUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * True for a URL with a scheme other than http or https, such as market:, tel: or an app's own.
     */
    public static boolean isDeepLinkUrl(String url) {
        return Uri.parse(url).getScheme() != null && !isHttpUrl(url);
    }

    /**
     * True when some activity resolves the intent.
     */
    public static boolean isIntentPresent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
