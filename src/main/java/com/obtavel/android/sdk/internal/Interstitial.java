/*
 * Manages one interstitial ad per ad unit id. A static map hands out a shared instance, and loadAd
 * builds a request and starts a DefaultRequestHandler. The returned HTML goes into an
 * MRAIDInterstitialViewController, whose callbacks drive the ready flags and the listener. With
 * prefetch on, a second handler and controller fetch the next ad in the background. loadAd
 * promotes that ad when no live ad is ready, and onShown starts the next prefetch. Most state
 * changes happen under the instance lock. Below KitKat, every loadAd reports failure.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obtavel.android.sdk.ObtaVelInterstitial;
import com.obtavel.android.sdk.ObtaVelInterstitialListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Interstitial extends ObtaVelInterstitial implements MRAIDInterstitialListener {

    private static class Singleton {

        /**
         * Holds one Interstitial per ad unit id. The shown code only adds entries, so an instance
         * lives as long as the process.
         */
        private final static Map<String, Interstitial> interstitialMap = new HashMap<String, Interstitial>();
    }

    private final Context context;

    /**
     * Set by onLoaded for the live controller. Cleared by a live failure or a dismiss.
     */
    private boolean adReady;

    private AdResponse adResponse;

    /**
     * The prefetch handler, controller, response and ready flag mirror the live ones. They stay
     * apart until loadAd promotes them.
     */
    private AdResponse prefetchAdResponse;

    private String adUnitId;

    private DefaultRequestHandler prefetchRequestHandler;

    private DefaultRequestHandler requestHandler;

    private ObtaVelInterstitialListener listener;

    private MRAIDInterstitialViewController mraidInterstitialViewController;

    private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;

    private Map<String, String> parameters;

    /**
     * Starts from the global ObtaVelSettings value and can later be changed per instance through
     * setPrefetch.
     */
    private boolean prefetch;

    private boolean prefetchReady;

    public Interstitial(Context context, final String adUnitId, final Map<String, String> parameters) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        // When prefetching is enabled, the first prefetch starts from the constructor.
        this.prefetch = ObtaVelSettings.getPrefetch();
        this.parameters = parameters;
        if (this.prefetch) {
            prefetchAd();
        }
    }

    public static boolean exists(String adUnitId) {
        return Singleton.interstitialMap.containsKey(adUnitId);
    }

    /**
     * An existing instance is returned as is. The context and parameters are used only when the
     * instance is first created, and later parameter changes need setParameters.
     */
    public static Interstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        Interstitial interstitial = Singleton.interstitialMap.get(adUnitId);
        if (null == interstitial) {
            interstitial = new Interstitial(context, adUnitId, parameters);
            Singleton.interstitialMap.put(adUnitId, interstitial);
        }
        return interstitial;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public MRAIDInterstitialViewController getMRAIDViewController() {
        return this.mraidInterstitialViewController;
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

    @Override
    public boolean isAdReady() {
        return this.adReady;
    }

    @Override
    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(Map<String, String> extraParams) {
        // No controllers exist below KitKat, so the listener is told of failure at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
        } else {
            synchronized (this) {
                // A ready prefetched ad becomes the live ad only when no live ad is ready. A live
                // request still on its way is cancelled and its controller dropped, so nothing of
                // it comes back. The prefetch fields are cleared so the next prefetchAd can start
                // a new one, and the listener hears loaded right away.
                if (this.prefetch && this.prefetchReady && !this.adReady) {
                    if (null != this.requestHandler) {
                        this.requestHandler.cancel(true);
                        this.mraidInterstitialViewController.setListener(null);
                        this.mraidInterstitialViewController.destroy();
                    }
                    this.mraidInterstitialViewController = prefetchMRAIDInterstitialViewController;
                    this.requestHandler = prefetchRequestHandler;
                    this.adResponse = prefetchAdResponse;
                    this.adReady = prefetchReady;
                    this.prefetchMRAIDInterstitialViewController = null;
                    this.prefetchRequestHandler = null;
                    this.prefetchAdResponse = null;
                    this.prefetchReady = false;
                    if (null != this.listener) {
                        this.listener.onInterstitialLoaded(this);
                    }
                } else if (null == this.requestHandler) {
                    // The parameter map is joined as key=value pairs with & between them, for
                    // example {a:"1", b:"2"} gives "a=1&b=2". That string is encoded and passed as
                    // the keywords.
                    StringBuilder parameters = new StringBuilder();
                    if (null != this.parameters) {
                        for (String key : this.parameters.keySet()) {
                            parameters.append(String.format("%s%s=%s", parameters.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(this.parameters.get(key))));
                        }
                    }
                    AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(this.context, this.adUnitId, Uri.encode(parameters.toString()));
                    // Extra parameters apply only to this live request. Prefetch requests are
                    // built without them.
                    adRequestUrlBuilder.setExtraParams(extraParams);
                    this.mraidInterstitialViewController = new MRAIDInterstitialViewController(this.context, this);
                    this.requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {

                        @Override
                        public void processError(AdResponse adResponse) {
                            Log.d("obtavel", String.format("failed to request ad %s", adResponse.getURL()));
                            // Failure is reported with the live controller, so onFailed takes its
                            // live branch and tells the listener.
                            Interstitial.this.onFailed(Interstitial.this.mraidInterstitialViewController);
                        }

                        @Override
                        public void processResponse(AdResponse adResponse) {
                            Log.d("obtavel", String.format("requested ad %s", adResponse.getURL()));
                            Interstitial.this.adResponse = adResponse;
                            Uri uri = Uri.parse(adResponse.getURL());
                            // The base URL is the scheme and host of the request URL, so the ad
                            // HTML loads with the ad server as its origin.
                            Interstitial.this.mraidInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", uri.getScheme(), uri.getHost()));
                        }
                    });
                    // Cleared before the request starts. processResponse sets it again on success.
                    this.adResponse = null;
                    this.requestHandler.execute(RequestData.getInstance(this.context));
                }
            }
        }
    }

    @Override
    public void onBridge(MRAIDInterstitialViewController controller, String command, Map<String, String> params) {
        // Only these two commands change anything, by hiding or showing the close button. Other
        // commands are ignored.
        if (command.equals("MNHideClose")) {
            controller.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            controller.showCloseButton();
        }
    }

    @Override
    public void onDismiss(MRAIDInterstitialViewController controller) {
        // Clears all live state, so the next loadAd passes its null-handler check and starts a new
        // request. The listener is told before the controller is destroyed.
        synchronized (this) {
            this.adReady = false;
            if (null != this.listener) {
                this.listener.onInterstitialDismiss(this);
            }
            this.mraidInterstitialViewController.destroy();
            this.mraidInterstitialViewController = null;
            this.requestHandler = null;
            this.adResponse = null;
        }
    }

    @Override
    public void onDismissed(MRAIDInterstitialViewController controller) {
        // Only notifies the listener. The state was already reset in onDismiss.
        if (null != this.listener) {
            this.listener.onInterstitialDismissed(this);
        }
    }

    @Override
    public void onFailed(MRAIDInterstitialViewController controller) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (null != this.listener) {
                this.listener.onInterstitialFailed(this);
            }
        } else {
            synchronized (this) {
                // A failed prefetch is cleared quietly, without telling the listener, so the next
                // prefetchAd can start a new one.
                if (controller == this.prefetchMRAIDInterstitialViewController) {
                    this.prefetchMRAIDInterstitialViewController.destroy();
                    this.prefetchMRAIDInterstitialViewController = null;
                    this.prefetchRequestHandler = null;
                    this.prefetchAdResponse = null;
                    this.prefetchReady = false;
                } else {
                    this.mraidInterstitialViewController.destroy();
                    this.mraidInterstitialViewController = null;
                    this.requestHandler = null;
                    this.adResponse = null;
                    this.adReady = false;
                    if (null != this.listener) {
                        this.listener.onInterstitialFailed(this);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaded(MRAIDInterstitialViewController controller) {
        synchronized (this) {
            // A loaded prefetch only marks itself ready. The listener hears of it when loadAd
            // promotes it.
            if (controller == this.prefetchMRAIDInterstitialViewController) {
                this.prefetchReady = true;
            } else {
                this.adReady = true;
                if (null != this.listener) {
                    this.listener.onInterstitialLoaded(this);
                }
            }
        }
    }

    @Override
    public void onShow(MRAIDInterstitialViewController controller) {
        if (null != this.listener) {
            this.listener.onInterstitialShow(this);
        }
    }

    @Override
    public void onShown(MRAIDInterstitialViewController controller) {
        // The impression URL comes from the live response. It is sent with the device user agent,
        // and the result is only logged.
        final String impressionUrl = this.adResponse.getImpressionTrackingUrl();
        TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(this.context).getUserAgent(), new TrackerResponseHandler() {
            @Override
            public void processTrackerError(Throwable error) {
                Log.d("obtavel", String.format("failed to log impression %s", impressionUrl));
            }

            @Override
            public void processTrackerResponse(String response) {
                Log.d("obtavel", String.format("logged impression %s", impressionUrl));
            }
        });
        // The next prefetch starts as soon as an ad is on screen.
        if (this.prefetch) {
            prefetchAd();
        }
        if (null != this.listener) {
            this.listener.onInterstitialShown(this);
        }
    }

    public void prefetchAd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            synchronized (this) {
                // At most one prefetch is in flight. It is skipped while a prefetch handler is
                // held, that is, until the prefetch fails, is promoted, or prefetching is turned
                // off.
                if (this.prefetch && null == this.prefetchRequestHandler) {
                    StringBuilder parameters = new StringBuilder();
                    if (null != this.parameters) {
                        for (String key : this.parameters.keySet()) {
                            parameters.append(String.format("%s%s=%s", parameters.length() > 0 ? "&" : "", Uri.encode(key), Uri.encode(this.parameters.get(key))));
                        }
                    }
                    this.prefetchMRAIDInterstitialViewController = new MRAIDInterstitialViewController(this.context, this);
                    this.prefetchRequestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(this.context, this.adUnitId, Uri.encode(parameters.toString())), new AdResponseHandler() {

                        @Override
                        public void processError(AdResponse adResponse) {
                            Log.d("obtavel", String.format("failed to prefetch ad %s", adResponse.getURL()));
                            // Passing the prefetch controller sends onFailed down its quiet
                            // prefetch branch.
                            Interstitial.this.onFailed(Interstitial.this.prefetchMRAIDInterstitialViewController);
                        }

                        @Override
                        public void processResponse(AdResponse adResponse) {
                            Log.d("obtavel", String.format("prefetched ad %s", adResponse.getURL()));
                            Interstitial.this.prefetchAdResponse = adResponse;
                            Uri uri = Uri.parse(adResponse.getURL());
                            Interstitial.this.prefetchMRAIDInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", uri.getScheme(), uri.getHost()));
                        }
                    });
                    this.prefetchAdResponse = null;
                    this.prefetchRequestHandler.execute(RequestData.getInstance(this.context));
                }
            }
        }
    }

    @Override
    public void setListener(ObtaVelInterstitialListener listener) {
        this.listener = listener;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setPrefetch(boolean prefetch) {
        // Below KitKat only the flag is stored, and no request is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.prefetch = prefetch;
        } else {
            synchronized (this) {
                // Turning prefetch off acts only when it was on. Turning it on always calls
                // prefetchAd, which itself skips when a prefetch is already in flight.
                if (!prefetch && prefetch != this.prefetch) {
                    // a failed prefetch has already released its controller
                    if (null != this.prefetchMRAIDInterstitialViewController) {
                        this.prefetchMRAIDInterstitialViewController.setListener(null);
                        this.prefetchMRAIDInterstitialViewController.destroy();
                    }
                    // A cancelled request never reaches onPostExecute, so nothing of the dropped
                    // prefetch comes back.
                    if (null != this.prefetchRequestHandler) {
                        this.prefetchRequestHandler.cancel(true);
                    }
                    this.prefetchMRAIDInterstitialViewController = null;
                    this.prefetchRequestHandler = null;
                    this.prefetchAdResponse = null;
                    this.prefetchReady = false;
                    this.prefetch = false;
                } else if (prefetch) {
                    this.prefetch = true;
                    prefetchAd();
                }
            }
        }
    }

    @Override
    public void showAd() {
        synchronized (this) {
            // When no ad is ready this does nothing, and the listener is not told.
            if (this.adReady) {
                this.mraidInterstitialViewController.show();
            }
        }
    }
}
