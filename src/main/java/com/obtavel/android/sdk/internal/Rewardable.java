/*
 * Manages one rewarded MRAID interstitial per ad unit id, kept in a static map, with an optional
 * second prefetch slot that loads in the background. loadAd either promotes a ready prefetched ad
 * into the current slot or starts a request whose response HTML is loaded into a new controller.
 * The controller callbacks onLoaded and onFailed tell the slots apart by comparing the calling
 * controller with the prefetch controller. After an ad is shown, its impression URL is tracked and
 * a new prefetch starts; dismissal clears the current slot so the next loadAd can request again.
 * The slot fields are changed under the instance lock.
 */
package com.obtavel.android.sdk.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialListener;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialViewController;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Rewardable extends ObtaVelRewardable implements MRAIDInterstitialListener {

	private final Context context;
	private String adUnitId;
	private AdResponse adResponse;
	private AdResponse prefetchAdResponse;
	/**
	 * True once the current controller has finished loading its HTML; showAd does nothing until
	 * then.
	 */
	private boolean adReady;
	private boolean prefetchReady;
	private boolean prefetch;
	private DefaultRequestHandler prefetchRequestHandler;
	/**
	 * Non-null while a current ad is requested, loading or ready; loadAd starts a new request only
	 * while it is null.
	 */
	private DefaultRequestHandler requestHandler;
	private ObtaVelRewardableListener listener;
	private Map<String, String> parameters;
	private MRAIDInterstitialViewController mraidInterstitialViewController;
	private MRAIDInterstitialViewController prefetchMRAIDInterstitialViewController;

	public Rewardable(Context context, String adUnitId, Map<String, String> parameters) {
		this.context = context.getApplicationContext();
		this.adUnitId = adUnitId;
		// The initial prefetch setting comes from the global settings at construction time.
		prefetch = ObtaVelSettings.getPrefetch();
		this.parameters = parameters;

		if (prefetch) {
			prefetchAd();
		}
	}

	public static boolean exists(String adUnitId) {
		return Singleton.rewardableMap.containsKey(adUnitId);
	}

	/**
	 * The first call for an ad unit id creates and caches the object; later calls return it and
	 * ignore the context and parameters passed, so setParameters must be used to change them.
	 */
	public static Rewardable getRewardable(Context context, String adUnitId, Map<String, String> parameters) {
		Rewardable rewardable = Singleton.rewardableMap.get(adUnitId);

		if (rewardable == null) {
			rewardable = new Rewardable(context, adUnitId, parameters);
			Singleton.rewardableMap.put(adUnitId, rewardable);
		}

		return rewardable;
	}

	/**
	 * Only the container's Context is used.
	 */
	public static Rewardable getRewardable(ViewGroup container, String adUnitId, Map<String, String> parameters) {
		return getRewardable(container.getContext(), adUnitId, parameters);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public MRAIDInterstitialViewController getMRAIDViewController() {
		return mraidInterstitialViewController;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public boolean isAdReady() {
		return adReady;
	}

	@Override
	public void loadAd() {
		loadAd(null);
	}

	@Override
	public void loadAd(Map<String, String> extraParams) {
		// Below KitKat no request is made; onFailed then takes its pre-KitKat branch and only
		// reports the failure.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			onFailed(null);
		} else {
			synchronized (this) {
				// The prefetched ad is promoted only when no current ad is ready. A current request
				// still on its way is cancelled and its controller dropped, so nothing of it comes
				// back. The prefetch fields are then cleared, so the next prefetch can start.
				if (prefetch && prefetchReady && !adReady) {
					if (requestHandler != null) {
						requestHandler.cancel(true);
						mraidInterstitialViewController.setListener(null);
						mraidInterstitialViewController.destroy();
					}
					mraidInterstitialViewController = prefetchMRAIDInterstitialViewController;
					requestHandler = prefetchRequestHandler;
					adResponse = prefetchAdResponse;
					adReady = prefetchReady;

					prefetchMRAIDInterstitialViewController = null;
					prefetchRequestHandler = null;
					prefetchAdResponse = null;
					prefetchReady = false;

					if (listener != null) listener.onRewardableLoaded(this);
				} else if (requestHandler == null) {
					StringBuilder stringBuilder = new StringBuilder();
					if (parameters != null) {
						for (String key : parameters.keySet()) {
							// Builds "k1=v1&k2=v2" with each key and value encoded, and the whole
							// string is encoded again below; for example, key k with value "v w"
							// becomes "k=v%20w" and then "k%3Dv%2520w".
							stringBuilder.append(String.format("%s%s=%s", (stringBuilder.length() > 0) ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key))));
						}
					}

					AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(context, adUnitId, Uri.encode(stringBuilder.toString()));
					urlBuilder.setExtraParams(extraParams);

					// The response handler below reads this field when its callback runs, not when
					// it is created, so it always acts on whichever controller is current at that
					// time.
					mraidInterstitialViewController = new MRAIDInterstitialViewController(context, this);
					requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
						@Override
						public void processError(AdResponse adResponse) {
							Log.d("obtavel", String.format("failed to request ad %s", adResponse.getURL()));

							Rewardable.this.onFailed(mraidInterstitialViewController);
						}

						@Override
						public void processResponse(AdResponse adResponse) {
							Log.d("obtavel", String.format("requested ad %s", adResponse.getURL()));

							Rewardable.this.adResponse = adResponse;
							Uri uri = Uri.parse(adResponse.getURL());
							mraidInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", uri.getScheme(), uri.getHost()));
						}
					});
					// Cleared until processResponse stores the new response, which onShown later
					// reads for its impression URL.
					adResponse = null;
					requestHandler.execute(RequestData.getInstance(context));
				}
			}
		}
	}

	@Override
	public void onBridge(MRAIDInterstitialViewController mraidInterstitialViewController, String command, Map<String, String> parameters) {
		// Bridge commands from the ad content: hide or show the close button, or reward the user
		// with the type and amount parameters; other commands are ignored.
		if (command.equals("MNHideClose")) {
			mraidInterstitialViewController.hideCloseButton();
		} else if (command.equals("MNUnhideClose")) {
			mraidInterstitialViewController.showCloseButton();
		} else if (command.equals("MNReward")) {
			if (listener != null) listener.onRewardableRewardUser(this, new ObtaVelReward(parameters.get("type"), parameters.get("amount")));
		}
	}

	@Override
	public void onDismiss(MRAIDInterstitialViewController mraidInterstitialViewController) {
		synchronized (this) {
			// Clears the current slot so the next loadAd makes a fresh request; the controller
			// stored in the field is destroyed, not the argument.
			adReady = false;

			if (listener != null) {
				listener.onRewardableDismiss(this);
			}

			this.mraidInterstitialViewController.destroy();
			this.mraidInterstitialViewController = null;
			requestHandler = null;
			adResponse = null;
		}
	}

	@Override
	public void onDismissed(MRAIDInterstitialViewController mraidInterstitialViewController) {
		if (listener != null) {
			listener.onRewardableDismissed(this);
		}
	}

	@Override
	public void onFailed(MRAIDInterstitialViewController mraidInterstitialViewController) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (listener != null) listener.onRewardableFailed(this);
		} else {
			synchronized (this) {
				// Callbacks are matched to the prefetch slot by reference; a failed prefetch is
				// dropped silently, and only current-slot failures reach the listener.
				if (mraidInterstitialViewController == prefetchMRAIDInterstitialViewController) {
					prefetchMRAIDInterstitialViewController.destroy();
					prefetchMRAIDInterstitialViewController = null;
					prefetchRequestHandler = null;
					prefetchAdResponse = null;
					prefetchReady = false;
				} else {
					this.mraidInterstitialViewController.destroy();
					this.mraidInterstitialViewController = null;
					requestHandler = null;
					adResponse = null;
					adReady = false;

					if (listener != null) listener.onRewardableFailed(this);
				}
			}
		}
	}

	@Override
	public void onLoaded(MRAIDInterstitialViewController mraidInterstitialViewController) {
		synchronized (this) {
			// A ready prefetch only sets its flag; the listener hears of it when loadAd promotes
			// it.
			if (mraidInterstitialViewController == prefetchMRAIDInterstitialViewController) {
				prefetchReady = true;
			} else {
				adReady = true;
				if (listener != null) listener.onRewardableLoaded(this);
			}
		}
	}

	@Override
	public void onShow(MRAIDInterstitialViewController mraidInterstitialViewController) {
		if (listener != null) {
			listener.onRewardableShow(this);
		}
	}

	@Override
	public void onShown(MRAIDInterstitialViewController mraidInterstitialViewController) {
		// Uses the response of the ad being shown, which was stored by processResponse or by
		// promotion in loadAd.
		final String impressionUrl = adResponse.getImpressionTrackingUrl();
		TrackerRequestHandler.track(impressionUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
			@Override
			public void processTrackerError(Throwable throwable) {
				Log.d("obtavel", String.format("failed to log impression %s", impressionUrl));
			}

			@Override
			public void processTrackerResponse(String response) {
				Log.d("obtavel", String.format("logged impression %s", impressionUrl));
			}
		});

		// Starts the next prefetch after each shown ad; prefetchAd does nothing if one is already
		// pending.
		if (prefetch) {
			prefetchAd();
		}

		if (listener != null) {
			listener.onRewardableShown(this);
		}
	}

	public void prefetchAd() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			synchronized (this) {
				// Only one prefetch runs at a time: its handler stays set until it is promoted,
				// fails, or prefetching is switched off.
				if (prefetch && prefetchRequestHandler == null) {
					StringBuilder stringBuilder = new StringBuilder();
					if (parameters != null) {
						for (String key : parameters.keySet()) {
							stringBuilder.append(String.format("%s%s=%s", (stringBuilder.length() > 0) ? "&" : "", Uri.encode(key), Uri.encode(parameters.get(key))));
						}
					}

					prefetchMRAIDInterstitialViewController = new MRAIDInterstitialViewController(context, this);
					// Unlike loadAd, no extra parameters are added to the prefetch request URL.
					prefetchRequestHandler = new DefaultRequestHandler(new AdRequestUrlBuilder(context, adUnitId, Uri.encode(stringBuilder.toString())), new AdResponseHandler() {
						@Override
						public void processError(AdResponse adResponse) {
							Log.d("obtavel", String.format("failed to prefetch ad %s", adResponse.getURL()));

							Rewardable.this.onFailed(prefetchMRAIDInterstitialViewController);
						}

						@Override
						public void processResponse(AdResponse adResponse) {
							Log.d("obtavel", String.format("prefetched ad %s", adResponse.getURL()));

							prefetchAdResponse = adResponse;
							Uri uri = Uri.parse(adResponse.getURL());
							prefetchMRAIDInterstitialViewController.loadHTML(adResponse.getResponse(), String.format("%s://%s", uri.getScheme(), uri.getHost()));
						}
					});
					prefetchAdResponse = null;
					prefetchRequestHandler.execute(RequestData.getInstance(context));
				}
			}
		}
	}

	@Override
	public void setListener(ObtaVelRewardableListener listener) {
		this.listener = listener;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Below KitKat only the flag is stored. Otherwise, switching off cancels and destroys any
	 * pending prefetch, and switching on calls prefetchAd, which does nothing if a prefetch is
	 * already pending.
	 */
	public void setPrefetch(boolean prefetch) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.prefetch = prefetch;
		} else {
			synchronized (this) {
				// True only when switching from on to off.
				if (!prefetch && prefetch != this.prefetch) {
					if (prefetchMRAIDInterstitialViewController != null) {
						prefetchMRAIDInterstitialViewController.setListener(null);
						prefetchMRAIDInterstitialViewController.destroy();
					}
					// A cancelled request never reaches onPostExecute, so nothing of the dropped
					// prefetch comes back.
					if (prefetchRequestHandler != null) {
						prefetchRequestHandler.cancel(true);
					}

					prefetchMRAIDInterstitialViewController = null;
					prefetchRequestHandler = null;
					prefetchAdResponse = null;
					prefetchReady = false;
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
			if (adReady) {
				mraidInterstitialViewController.show();
			}
		}
	}

	private static class Singleton {
		/**
		 * One entry per ad unit id that lives for the process; no shown code removes an entry.
		 */
		private static final Map<String, Rewardable> rewardableMap = new HashMap<String, Rewardable>();
	}
}
