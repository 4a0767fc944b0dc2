package com.obtavel.android.sdk;

/**
 * Implemented by the app to hear an interstitial's events, in the order loaded (or failed), show,
 * shown, dismiss, dismissed.
 */
public interface ObtaVelInterstitialListener {

    void onInterstitialLoaded(ObtaVelInterstitial interstitial);
    void onInterstitialFailed(ObtaVelInterstitial interstitial);
    void onInterstitialShow(ObtaVelInterstitial interstitial);
    void onInterstitialShown(ObtaVelInterstitial interstitial);
    void onInterstitialDismiss(ObtaVelInterstitial interstitial);
    void onInterstitialDismissed(ObtaVelInterstitial interstitial);

}
