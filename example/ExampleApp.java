/*
 * The example: plays an app that shows an interstitial and then a rewarded ad through the SDK's
 * public API, against the ad server stand-in (stubs/AdServer.java) over http, with the page engine
 * stand-in (stubs/PageEngine.java) playing the creatives' pages. Robolectric plays the Android
 * system: it starts the activity that the SDK asks for, and destroys it once it has finished.
 * Run it with:  mvn -B -Pexample test
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtavel.android.sdk.ObtaVelInterstitial;
import com.obtavel.android.sdk.ObtaVelInterstitialListener;
import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;
import com.obtavel.android.sdk.ObtaVelSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.AdServer;
import stubs.PageEngine;

/**
 * Runs under Robolectric with PageEngine installed as a shadow, so the creatives' pages that the
 * SDK loads are played through it rather than through a real browser engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class ExampleApp {

    /**
     * Taken from Robolectric once per run, and used both to build the ads and to read which
     * activity the SDK asked the system to start.
     */
    private Application application;
    private AdServer adServer;
    /**
     * Shared by both listeners and showAndClose: each Dismissed callback sets it, showAndClose
     * clears it before the close tap, and its last wait polls it.
     */
    private boolean dismissed;

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The ad unit ids used below pick the creative of that name from this directory, in the
        // same way that AdTestCase.creative names a copied file after its ad unit id.
        adServer = new AdServer(0, Paths.get("stubs/creatives"));
        // The finally block stops the server even when a wait times out or a step throws.
        try {
            // Plain http, since the local server is reached without TLS.
            ObtaVelSettings.setSecureConnection(false);
            ObtaVelSettings.setAdServer(adServer.adServerSetting());
            ObtaVelSettings.setPrefetch(false);

            System.out.println("== interstitial ==");
            ObtaVelInterstitial interstitial = ObtaVelInterstitial.getInterstitial(application, "interstitial");
            interstitial.setListener(new ObtaVelInterstitialListener() {
                // Showing the ad from the loaded callback is what makes the SDK ask for the
                // activity that showAndClose waits for.
                @Override public void onInterstitialLoaded(ObtaVelInterstitial ad) { event("onInterstitialLoaded: showAd()"); ad.showAd(); }
                @Override public void onInterstitialFailed(ObtaVelInterstitial ad) { event("onInterstitialFailed"); }
                @Override public void onInterstitialShow(ObtaVelInterstitial ad) { event("onInterstitialShow"); }
                @Override public void onInterstitialShown(ObtaVelInterstitial ad) { event("onInterstitialShown"); }
                @Override public void onInterstitialDismiss(ObtaVelInterstitial ad) { event("onInterstitialDismiss"); }
                // Only this callback ends showAndClose; dismiss alone does not.
                @Override public void onInterstitialDismissed(ObtaVelInterstitial ad) { event("onInterstitialDismissed"); dismissed = true; }
            });
            System.out.println("app: loadAd()");
            // loadAd does not wait for the request to finish; the callbacks arrive as runUntil
            // idles the main looper inside showAndClose.
            interstitial.loadAd();
            // null means no reward tap, since the interstitial's page has no reward button.
            showAndClose("interstitial", null);

            System.out.println("== rewarded ==");
            ObtaVelRewardable rewardable = ObtaVelRewardable.getRewardable(application, "rewarded");
            rewardable.setListener(new ObtaVelRewardableListener() {
                @Override public void onRewardableLoaded(ObtaVelRewardable ad) { event("onRewardableLoaded: showAd()"); ad.showAd(); }
                @Override public void onRewardableFailed(ObtaVelRewardable ad) { event("onRewardableFailed"); }
                @Override public void onRewardableShow(ObtaVelRewardable ad) { event("onRewardableShow"); }
                @Override public void onRewardableShown(ObtaVelRewardable ad) { event("onRewardableShown"); }
                @Override public void onRewardableDismiss(ObtaVelRewardable ad) { event("onRewardableDismiss"); }
                @Override public void onRewardableDismissed(ObtaVelRewardable ad) { event("onRewardableDismissed"); dismissed = true; }
                @Override public void onRewardableRewardUser(ObtaVelRewardable ad, ObtaVelReward reward) {
                    event("onRewardableRewardUser: " + reward.getAmount() + " " + reward.getType());
                }
            });
            System.out.println("app: loadAd()");
            rewardable.loadAd();
            // The rewarded creative's button, as its page sends it.
            showAndClose("rewarded", "mraid://MNReward?type=coins&amount=10");

            System.out.println("== what the ad server saw ==");
            // For each ad request, the regex keeps only the value after id=; for example, a query
            // ending in &id=rewarded prints id=rewarded.
            adServer.adRequests().forEach(request -> System.out.println("ad request: " + request.getPath() + " id=" + request.getQuery().replaceAll(".*[?&]id=([^&]*).*", "$1")));
            // The server counts impressions by ad unit id, which is also what showAndClose waits
            // on.
            adServer.impressions().forEach(id -> System.out.println("impression: id=" + id));
        } finally {
            adServer.stop();
        }
    }

    /** Plays the system starting the ad's activity, and a person tapping the creative. */
    private void showAndClose(String adUnitId, String tap) {
        // Peeking leaves the intent queued, so the next line can take it from the queue.
        runUntil("the ad's activity", () -> shadowOf(application).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application).getNextStartedActivity();
        System.out.println("system: starts " + intent.getComponent().getShortClassName());
        // The activity class is read from the intent's component; setup() then takes the activity
        // through create, start and resume.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass(intent), intent).setup();
        // The page is only looked up after the server has counted the impression, so the ad has
        // been fully shown.
        runUntil("the impression", () -> adServer.impressions().contains(adUnitId));
        // The creative's WebView sits somewhere inside the content view, so it is found by a
        // depth-first search.
        WebView page = find(activity.get().findViewById(android.R.id.content));
        if (tap != null) {
            System.out.println("person: taps the reward button");
            // Handing the URL to the page's WebViewClient plays the creative navigating to it,
            // just as its button would.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap);
        }
        System.out.println("person: taps the creative's close");
        // Cleared just before the close tap, so that a true value left over from the previous ad
        // cannot end the wait below.
        dismissed = false;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close");
        // Robolectric does not destroy a finishing activity by itself, so the example plays the
        // system and steps it through pause, stop and destroy.
        if (activity.get().isFinishing()) {
            System.out.println("system: destroys the finished activity");
            activity.pause().stop().destroy();
        }
        runUntil("the dismissal", () -> dismissed);
    }

    /**
     * Class.forName returns Class<?>, which makes the cast unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first WebView found depth-first, or null if there is none; for a leaf view the
     * loop condition is false at once.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void event(String name) {
        System.out.println("listener: " + name);
    }

    /** Runs the main looper, as the system does, until the condition holds; fails after 10 s. */
    private static void runUntil(String what, BooleanSupplier condition) {
        // The deadline is 10000 ms from the first check, and every condition shares the same
        // limit.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("timed out waiting for " + what);
            }
            // idle() runs every task that is already queued on the main looper; the 5 ms sleep
            // then gives background work, such as the http requests, time to post more tasks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
