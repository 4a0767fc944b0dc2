/*
 * Tests the interstitial's public lifecycle against the local ad server. Covers the request's
 * query parameters and the delivered creative, the event order from show through dismissal, a
 * fresh request on reload, failure on no fill, on an HTTP error and on a stopped server, and a
 * showAd that does nothing before the ad is ready.
 */
package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

public class InterstitialTest extends AdTestCase {

    @Test
    public void requestsAnInterstitialAndLoadsItsCreative() throws Exception {
        creative("j1", "interstitial");
        // 5000 euro signs at 3 UTF-8 bytes each make 15000 bytes, so some characters straddle a
        // read boundary; the endsWith check then proves they were decoded intact.
        String text = "<p>" + "\u20ac".repeat(5000) + "</p>"; // chars of 3 bytes across the read buffer
        Files.write(creatives.resolve("j1.html"), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        ObtaVelInterstitial interstitial = ObtaVelInterstitial.getInterstitial(application, "j1", Collections.singletonMap("age", "25"));
        interstitial.setListener(events);
        interstitial.loadAd(Collections.singletonMap("extra", "1"));
        await("loaded", () -> events.has("loaded"));
        assertTrue(interstitial.isAdReady());
        assertEquals(1, adServer.adRequests().size());
        Uri request = Uri.parse(adServer.adRequests().get(0).toString());
        assertEquals("j1", request.getQueryParameter("id"));
        // getQueryParameter decodes only once, so still getting Uri.encode("age=25"), which is
        // age%3D25, back means the targeting map was encoded twice on the wire.
        assertEquals(Uri.encode("age=25"), request.getQueryParameter("q"));
        assertEquals("1", request.getQueryParameter("extra"));
        assertEquals(application.getPackageName(), request.getQueryParameter("pn"));
        interstitial.showAd();
        activity = startAdActivity();
        assertTrue(shadowOf(page(activity.get())).getLastLoadDataWithBaseURL().data.endsWith(text));
    }

    @Test
    public void showsTheInterstitialCountsTheImpressionAndDismissesItOnClose() throws Exception {
        ObtaVelInterstitial interstitial = loadedInterstitial("j2");
        interstitial.showAd();
        ActivityController<MRAIDInterstitialActivity> shown = startAdActivity();
        await("impression", () -> adServer.impressions().contains("j2"));
        assertEquals("[loaded, show, shown]", events.seen.toString());

        tap(page(shown.get()), "mraid://close");
        // The close tap only finishes the activity; both dismiss events are checked after it has
        // been destroyed.
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertEquals("[loaded, show, shown, dismiss, dismissed]", events.seen.toString());
        assertFalse(interstitial.isAdReady());

        interstitial.loadAd();
        // An index above 0 means a second loaded event, after the first one at index 0.
        await("loaded again", () -> events.seen.lastIndexOf("loaded") > 0);
        assertEquals("a fresh request", 2, adServer.adRequests().size());
    }

    @Test
    public void failsOnNoFillAnHttpErrorOrAnUnreachableServer() {
        // No creative file is written for nofill, so the server has nothing to serve for it.
        ObtaVelInterstitial noFill = ObtaVelInterstitial.getInterstitial(application, "nofill");
        noFill.setListener(events);
        noFill.loadAd();
        await("no fill", () -> events.has("failed"));
        assertFalse(noFill.isAdReady());

        // Points the requests at a path the server does not handle, so they end in an HTTP error.
        ObtaVelSettings.setAdServer(adServer.adServerSetting().replace("/m/v1/ad", "/missing"));
        ObtaVelInterstitial httpError = ObtaVelInterstitial.getInterstitial(application, "httperror");
        httpError.setListener(events);
        httpError.loadAd();
        // Each failed load adds exactly one event, so the count marks which case has ended.
        await("http error", () -> events.seen.size() == 2);

        adServer.stop();
        ObtaVelInterstitial unreachable = ObtaVelInterstitial.getInterstitial(application, "unreachable");
        unreachable.setListener(events);
        unreachable.loadAd();
        await("unreachable", () -> events.seen.size() == 3);
        assertEquals("[failed, failed, failed]", events.seen.toString());
    }

    @Test
    public void showAdDoesNothingUntilTheAdIsReady() throws Exception {
        creative("notready", "interstitial");
        ObtaVelInterstitial interstitial = ObtaVelInterstitial.getInterstitial(application, "notready");
        interstitial.setListener(events);
        // Both calls come before the looper has run: first before any load, then while the request
        // is still in flight.
        interstitial.showAd();
        interstitial.loadAd();
        interstitial.showAd();
        assertNull(shadowOf(application).getNextStartedActivity());
        assertTrue(events.seen.isEmpty());
    }
}
