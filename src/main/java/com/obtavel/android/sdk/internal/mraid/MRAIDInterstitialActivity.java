/*
 * Full-screen host for an interstitial controller. onCreate reads an int key from the
 * "interstitial" extra and fetches the controller from MRAIDData, then forwards back,
 * configuration-change and destroy events to it. The static helpers read the auto-rotate setting
 * and turn display rotation and size into an ActivityInfo orientation constant.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MRAIDInterstitialActivity extends Activity {
    /**
     * Reports true unless the system auto-rotate setting equals 1; a missing setting reads as 0,
     * so it counts as locked.
     */
    static boolean getOrientationLocked(Context context) {
        int accelerometerRotation = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        if (accelerometerRotation == 1) {
            return false;
        }
        return true;
    }

    static int getScreenOrientation(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int rotation = display.getRotation();
        // isPortrait holds when the current size fits a device whose natural orientation is
        // portrait; for example 1080x2340 at ROTATION_90 reads as 2340x1080, width >= height with
        // a quarter turn, so the first switch yields LANDSCAPE.
        boolean isPortrait = (height >= width && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (width >= height && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
        boolean isLandscape = (!isPortrait);
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (isPortrait) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else if (isLandscape) {
            // Natural-landscape devices: a 2560x1600 tablet at ROTATION_0 has width > height with
            // no turn, so isPortrait is false and this switch yields LANDSCAPE; a quarter turn
            // here yields a portrait constant.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        return orientation;
    }

    private MRAIDInterstitialViewController interstitial;

    @Override
    public void onBackPressed() {
        if (interstitial != null) {
            interstitial.onBackPressed(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (interstitial != null) {
            interstitial.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null rather than the saved state, so the base class restores no prior view state
        // after a re-creation.
        super.onCreate(null);
        // A missing extra gives key 0; if nothing is registered under the key, interstitial stays
        // null and every forwarded call in this class is skipped.
        interstitial = (MRAIDInterstitialViewController)MRAIDData.getInstance().get(getIntent().getIntExtra("interstitial", 0));
        if (interstitial != null) {
            interstitial.onCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitial != null) {
            interstitial.onDestroy(this);
        }
        // Cleared after the controller's onDestroy so any later callback on this instance is
        // skipped.
        interstitial = null;
    }

    /**
     * Runs the default Activity back handling, since the onBackPressed override only forwards to
     * the controller.
     */
    void pressBack() {
        super.onBackPressed();
    }
}
