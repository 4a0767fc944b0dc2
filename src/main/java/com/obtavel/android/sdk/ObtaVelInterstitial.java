/*
 * Public entry point for interstitial ads. Every static factory passes a Context, the id and
 * optional params to Interstitial.getInterstitial. The object returned implements the load,
 * readiness check, listener and show operations declared here.
 */
package com.obtavel.android.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.obtavel.android.sdk.internal.Interstitial;

import java.util.Map;

public abstract class ObtaVelInterstitial {

    /**
     * Same as the three-argument form with params set to null.
     */
    public static ObtaVelInterstitial getInterstitial(Context context, String id) {
        return(getInterstitial(context, id, null));
    }

    public static ObtaVelInterstitial getInterstitial(Context context, String id, Map<String, String> params) {
        return(Interstitial.getInterstitial(context, id, params));
    }

    /**
     * Only the container's Context is used; the ViewGroup itself is not passed on.
     */
    public static ObtaVelInterstitial getInterstitial(ViewGroup container, String id) {
        return(getInterstitial(container.getContext(), id, null));
    }

    public static ObtaVelInterstitial getInterstitial(ViewGroup container, String id, Map<String, String> params) {
        return(Interstitial.getInterstitial(container.getContext(), id, params));
    }

    public abstract boolean isAdReady();
    public abstract void loadAd();
    public abstract void loadAd(Map<String, String> params);
    public abstract void setListener(ObtaVelInterstitialListener listener);
    public abstract void showAd();

}
