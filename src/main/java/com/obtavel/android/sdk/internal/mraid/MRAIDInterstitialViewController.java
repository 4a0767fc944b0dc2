/*
 * Drives a full-screen MRAIDView for an interstitial ad and relays its bridge, load, fail and
 * close events to an MRAIDInterstitialListener. show() registers this in MRAIDData and starts
 * MRAIDInterstitialActivity with the key, unless built with a ViewGroup; that activity then calls
 * onCreate, onConfigurationChanged and onDestroy here. The activity field is set only between
 * onCreate and onDestroy, and URL opening and orientation requests act only while it is set.
 * Orientation is reported to the ad's script as degrees and requested from the activity according
 * to the ad's forceOrientation and allowOrientationChange.
 */
package com.obtavel.android.sdk.internal.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtavel.android.sdk.ObtaVelBrowser;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MRAIDInterstitialViewController implements MRAIDViewListener {
    private Activity activity;
    private final Context context;
    private MRAIDInterstitialListener listener;
    private MRAIDView mraidView;
    private ViewGroup viewGroup;

    public MRAIDInterstitialViewController(Context context, MRAIDInterstitialListener listener) {
        this.context = context;
        this.listener = listener;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);

        // The frame starts at the real display size, system bars included, because getRealMetrics
        // is used.
        mraidView = new MRAIDView(context, new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        mraidView.setPlacementType(MRAIDPlacementType.INTERSTITIAL);
        mraidView.setListener(this);
    }

    public MRAIDInterstitialViewController(ViewGroup viewGroup, MRAIDInterstitialListener listener) {
        // Only the application context is kept; the stored ViewGroup makes show() skip launching
        // the activity.
        this(viewGroup.getContext().getApplicationContext(), listener);
        this.viewGroup = viewGroup;
    }

    /**
     * After this, methods that touch mraidView, such as show() or loadHTML, must not be called.
     */
    public void destroy() {
        mraidView.destroy();
        mraidView = null;
    }

    public void hideCloseButton() {
        mraidView.closeButton.setVisibility(View.GONE);
    }

    public void loadHTML(String html, String baseURL) {
        // baseURL lets relative links in the markup resolve against it; the history URL is left
        // null.
        mraidView.webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
    }

    void onBackPressed(Activity activity) {
    }

    @Override
    public void onBridge(MRAIDView view, String action, Map<String, String> args) {
        if (listener != null) {
            listener.onBridge(this, action, args);
        }
    }

    @Override
    public void onClose(MRAIDView view) {
        if (listener != null) {
            listener.onDismiss(this);
        }
        // Finishing the host activity leads to its onDestroy, which calls onDestroy here and so
        // sends onDismissed after this onDismiss.
        if (activity != null && activity instanceof MRAIDInterstitialActivity) {
            activity.finish();
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        // Maps the screen orientation to degrees for the script, for example REVERSE_LANDSCAPE
        // builds "mraid.orientation.set(-90)"; an UNSPECIFIED result injects nothing, and the
        // frame is then resized to the new real display size.
        switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 90));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 0));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                mraidView.inject(String.format("mraid.orientation.set(%s)", -90));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 180));
                break;
            default:
                break;
        }
        mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
    }

    /**
     * activity is stored first because updateOrientation does nothing while it is null.
     */
    public void onCreate(Activity activity) {
        this.activity = activity;
        if (activity != null && activity instanceof MRAIDInterstitialActivity) {
            // The title feature must be requested before setContentView, which is why this comes
            // first.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            activity.setContentView(mraidView);
        }
        updateOrientation();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        // Sets the frame, then reports orientation the same way as onConfigurationChanged, before
        // telling the listener the ad is shown.
        mraidView.setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 90));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 0));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                mraidView.inject(String.format("mraid.orientation.set(%s)", -90));
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                mraidView.inject(String.format("mraid.orientation.set(%s)", 180));
                break;
            default:
                break;
        }
        if (listener != null) {
            listener.onShown(this);
        }
    }

    public void onDestroy(Activity activity) {
        this.activity = null;
        // Drops the MRAIDData entry made in show(), so the registry no longer holds this
        // controller.
        MRAIDData.getInstance().remove(this);
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    @Override
    public void onExpand(MRAIDView view, Uri url) {
    }

    @Override
    public void onFailed(MRAIDView view) {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    @Override
    public void onLoaded(MRAIDView view) {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public void onOpen(MRAIDView view, final Uri url) {
        if (activity != null) {
            // Opened on the hosting activity, and overridePendingTransition(0, 0) turns off the
            // transition animation for that launch; with no activity the URL is ignored.
            ObtaVelBrowser.open(activity, url.toString());
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onReorient(final MRAIDView view) {
        updateOrientation();
    }

    @Override
    public void onResize(MRAIDView view) {
    }

    public void setListener(MRAIDInterstitialListener listener) {
        this.listener = listener;
    }

    public void show() {
        // onShow fires before anything is displayed; onShown follows later from onCreate.
        if (listener != null) {
            listener.onShow(this);
        }
        mraidView.setIsVisible(true);
        if (viewGroup == null) {
            Intent intent = new Intent(context, MRAIDInterstitialActivity.class);
            // NEW_TASK is required because context may be a non-Activity context, such as the
            // application context kept by the ViewGroup constructor.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The key from MRAIDData travels as the "interstitial" extra, which the activity uses
            // to find this controller.
            intent.putExtra("interstitial", MRAIDData.getInstance().set(this));
            context.startActivity(intent);
        }
    }

    public void showCloseButton() {
        mraidView.closeButton.setVisibility(View.VISIBLE);
    }

    public void updateOrientation() {
        if (activity != null) {
            boolean orientationLocked = MRAIDInterstitialActivity.getOrientationLocked(activity);
            boolean allowOrientationChange = mraidView.allowOrientationChange;
            MRAIDOrientation forceOrientation = mraidView.forceOrientation;
            // With auto-rotate off, or the ad neither allowing change nor forcing an orientation,
            // the current axis is pinned while still allowing the 180-degree flip; for example
            // REVERSE_LANDSCAPE requests SENSOR_LANDSCAPE.
            if (orientationLocked || (!allowOrientationChange && forceOrientation == MRAIDOrientation.NONE)) {
                switch (MRAIDInterstitialActivity.getScreenOrientation(activity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    default:
                        break;
                }
            }
            else {
                // Otherwise a forced PORTRAIT or LANDSCAPE picks the matching sensor axis, and
                // anything else lets the activity follow the full sensor.
                if (forceOrientation == MRAIDOrientation.PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                else if (forceOrientation == MRAIDOrientation.LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        }
    }
}
