package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class InterstitialTest extends AdTestCase {

    @Test
    public void requestsLoadsShowsAndDismissesAnInterstitial() throws Exception {
        creative("j1", "interstitial");
        ObtaVelInterstitial interstitial = ObtaVelInterstitial.getInterstitial(application, "j1", Collections.singletonMap("age", "25"));
        interstitial.setListener(events);
        interstitial.loadAd(Collections.singletonMap("extra", "1"));
        await("loaded", () -> events.has("loaded"));
        assertTrue(interstitial.isAdReady());
        assertEquals(1, adServer.adRequests().size());
        Uri request = Uri.parse(adServer.adRequests().get(0).toString());
        assertEquals("j1", request.getQueryParameter("id"));
        assertEquals("1", request.getQueryParameter("extra"));
        assertEquals(application.getPackageName(), request.getQueryParameter("pn"));

        interstitial.showAd();
        ActivityController<MRAIDInterstitialActivity> activity = startAdActivity();
        await("impression", () -> adServer.impressions().contains("j1"));
        assertEquals("[loaded, show, shown]", events.seen.toString());

        tap(page(activity.get()), "mraid://close");
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
        assertEquals("[loaded, show, shown, dismiss, dismissed]", events.seen.toString());
    }
}
