/*
 * Events of an interstitial's lifecycle, from loaded or failed through show and shown to dismiss
 * and dismissed, each carrying the controller they came from, plus onBridge for the creative's
 * commands along with their parameters.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.Map;

/**
 * Hears an MRAIDInterstitialViewController's events and the creative's custom commands.
 */
public interface MRAIDInterstitialListener {
    void onBridge(MRAIDInterstitialViewController controller, String command, Map<String, String> params);
    void onDismiss(MRAIDInterstitialViewController controller);
    void onDismissed(MRAIDInterstitialViewController controller);
    void onFailed(MRAIDInterstitialViewController controller);
    void onLoaded(MRAIDInterstitialViewController controller);
    void onShow(MRAIDInterstitialViewController controller);
    void onShown(MRAIDInterstitialViewController controller);
}
