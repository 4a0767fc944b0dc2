package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtavel.android.sdk.internal.RequestData;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AdServer;
import stubs.PageEngine;

/**
 * Runs each test against the ad server stand-in over http, with the page engine stand-in playing
 * the creative's page, prefetch off unless a test turns it on, and fresh device data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTestCase.Page.class)
public abstract class AdTestCase {

    /** The page engine stand-in, also keeping every URL and script the SDK loads, in order. */
    @Implements(WebView.class)
    public static class Page extends PageEngine {
        public final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            loaded.add(url);
        }
    }

    protected Application application;
    protected AdServer adServer;
    protected Path creatives;
    protected final Events events = new Events();
    /** The shown ad's activity, destroyed after the test. */
    protected ActivityController<MRAIDInterstitialActivity> activity;

    @Before
    public void startAdServer() throws Exception {
        application = RuntimeEnvironment.getApplication();
        creatives = Files.createTempDirectory("creatives");
        adServer = new AdServer(0, creatives);
        ObtaVelSettings.setSecureConnection(false);
        ObtaVelSettings.setAdServer(adServer.adServerSetting());
        ObtaVelSettings.setPrefetch(false);
        ObtaVelSettings.setLocationSetting(LocationSetting.TRUNCATED);
        ObtaVelSettings.setLocationPrecision(6);
        // RequestData is a process-wide singleton holding the first test's application.
        Field requestData = RequestData.class.getDeclaredField("REQUEST_DATA");
        requestData.setAccessible(true);
        requestData.set(null, null);
    }

    @After
    public void stopAdServer() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        adServer.stop();
    }

    /** Serves the stand-in creative of that name for the ad unit id. */
    protected void creative(String adUnitId, String name) throws Exception {
        Files.copy(Paths.get("stubs/creatives", name + ".html"), creatives.resolve(adUnitId + ".html"));
    }

    /** Requests an interstitial with the stand-in creative and waits until it is loaded. */
    protected ObtaVelInterstitial loadedInterstitial(String adUnitId) throws Exception {
        creative(adUnitId, "interstitial");
        ObtaVelInterstitial interstitial = ObtaVelInterstitial.getInterstitial(application, adUnitId);
        interstitial.setListener(events);
        interstitial.loadAd();
        await("loaded", () -> events.has("loaded"));
        return interstitial;
    }

    /** Shows a loaded interstitial in its activity, and returns the creative's page. */
    protected WebView shownCreative(String adUnitId) throws Exception {
        loadedInterstitial(adUnitId).showAd();
        activity = startAdActivity();
        return page(activity.get());
    }

    /** Runs the main looper, as the system would, until the condition holds or 10 s pass. */
    protected static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the SDK asked the system for. */
    protected ActivityController<MRAIDInterstitialActivity> startAdActivity() {
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(MRAIDInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MRAIDInterstitialActivity.class, intent).setup();
    }

    /** The WebView that shows the ad's creative in the activity. */
    protected static WebView page(Activity activity) {
        return find(activity.findViewById(android.R.id.content), WebView.class);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The value of an object's own private field. */
    protected static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The creative navigates to url, as a tap on it would make it do. */
    protected static boolean tap(WebView page, String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    protected static List<String> scripts(WebView page) {
        return ((Page) Shadow.extract(page)).loaded;
    }

    /** Records each listener event as a word. */
    public static final class Events implements ObtaVelInterstitialListener, ObtaVelRewardableListener {
        public final List<String> seen = new ArrayList<>();

        public boolean has(String event) {
            return seen.contains(event);
        }

        @Override public void onInterstitialLoaded(ObtaVelInterstitial ad) { seen.add("loaded"); }
        @Override public void onInterstitialFailed(ObtaVelInterstitial ad) { seen.add("failed"); }
        @Override public void onInterstitialShow(ObtaVelInterstitial ad) { seen.add("show"); }
        @Override public void onInterstitialShown(ObtaVelInterstitial ad) { seen.add("shown"); }
        @Override public void onInterstitialDismiss(ObtaVelInterstitial ad) { seen.add("dismiss"); }
        @Override public void onInterstitialDismissed(ObtaVelInterstitial ad) { seen.add("dismissed"); }
        @Override public void onRewardableLoaded(ObtaVelRewardable ad) { seen.add("loaded"); }
        @Override public void onRewardableFailed(ObtaVelRewardable ad) { seen.add("failed"); }
        @Override public void onRewardableShow(ObtaVelRewardable ad) { seen.add("show"); }
        @Override public void onRewardableShown(ObtaVelRewardable ad) { seen.add("shown"); }
        @Override public void onRewardableDismiss(ObtaVelRewardable ad) { seen.add("dismiss"); }
        @Override public void onRewardableDismissed(ObtaVelRewardable ad) { seen.add("dismissed"); }
        @Override public void onRewardableRewardUser(ObtaVelRewardable ad, ObtaVelReward reward) {
            seen.add("reward " + reward.getType() + " " + reward.getAmount());
        }
    }
}
