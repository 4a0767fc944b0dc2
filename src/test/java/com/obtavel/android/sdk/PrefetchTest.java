package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtavel.android.sdk.internal.Interstitial;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public class PrefetchTest extends AdTestCase {

    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void promotesAPrefetchedAdWithoutANewRequestAndPrefetchesAfterEachShow() throws Exception {
        creative("j3", "interstitial");
        ObtaVelSettings.setPrefetch(true);
        Interstitial interstitial = (Interstitial) ObtaVelInterstitial.getInterstitial(application, "j3");
        interstitial.setListener(events);
        await("prefetched", () -> (Boolean) field(interstitial, "prefetchReady"));
        assertEquals(1, adServer.adRequests().size());

        interstitial.loadAd();
        assertEquals("[loaded]", events.seen.toString());
        assertTrue(interstitial.isAdReady());
        assertEquals(1, adServer.adRequests().size());

        interstitial.showAd();
        ActivityController<MRAIDInterstitialActivity> activity = startAdActivity();
        await("next prefetched", () -> (Boolean) field(interstitial, "prefetchReady"));
        assertEquals(2, adServer.adRequests().size());

        // Turning prefetch off drops the pending ad: the next load asks the server again.
        interstitial.setPrefetch(false);
        tap(page(activity.get()), "mraid://close");
        activity.pause().stop().destroy();
        interstitial.loadAd();
        await("loaded anew", () -> events.seen.lastIndexOf("loaded") > 0);
        assertEquals(3, adServer.adRequests().size());
    }

    @Test
    public void dropsAFailedPrefetchSilently() {
        ObtaVelSettings.setPrefetch(true);
        Interstitial interstitial = (Interstitial) ObtaVelInterstitial.getInterstitial(application, "prefetchnofill");
        interstitial.setListener(events);
        await("prefetch dropped", () -> adServer.adRequests().size() == 1 && field(interstitial, "prefetchRequestHandler") == null);
        assertTrue(events.seen.isEmpty());

        interstitial.loadAd();
        await("failed", () -> events.has("failed"));
        assertEquals(2, adServer.adRequests().size());
    }
}
