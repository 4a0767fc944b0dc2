/*
 * Public entry point for rewarded ads, declaring load, readiness, listener and show operations.
 * Its static getRewardable factories delegate to Rewardable.getRewardable.
 */
package com.obtavel.android.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.obtavel.android.sdk.internal.Rewardable;

import java.util.Map;

public abstract class ObtaVelRewardable {

    public abstract boolean isAdReady();
    public abstract void loadAd();
    public abstract void loadAd(Map<String, String> params);
    public abstract void setListener(ObtaVelRewardableListener listener);
    public abstract void showAd();

    /**
     * Shorthand for the Context form with params set to null.
     */
    public static ObtaVelRewardable getRewardable(Context context, String id) {
        return(getRewardable(context, id, null));
    }

    public static ObtaVelRewardable getRewardable(Context context, String id, Map<String, String> params) {
        return(Rewardable.getRewardable(context, id, params));
    }

    public static ObtaVelRewardable getRewardable(ViewGroup container, String id) {
        return(getRewardable(container.getContext(), id, null));
    }

    /**
     * Unlike the two-argument ViewGroup form, which passes container.getContext(), this one passes
     * the container itself to Rewardable.getRewardable.
     */
    public static ObtaVelRewardable getRewardable(ViewGroup container, String id, Map<String, String> params) {
        return(Rewardable.getRewardable(container, id, params));
    }

}
