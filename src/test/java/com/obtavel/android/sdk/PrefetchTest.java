/*
 * Tests prefetching for interstitial and rewardable ads. With prefetch on, an ad requests one ad
 * ahead, and loadAd promotes it without a new server request. Turning prefetch off or a failed
 * prefetch drops the ad without telling the listener. call drives either ad class by reflection,
 * and the private request tasks (AsyncTasks) and the prefetchReady flag are read to time each
 * step. Counts of adServer.adRequests() show when a new request was made.
 */
package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.obtavel.android.sdk.internal.Interstitial;
import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PrefetchTest extends AdTestCase {

    /** Calls the ad's public method of that name and arity, as the app would. */
    private static void call(Object ad, String name, Object... args) {
        // getMethods lists public methods, inherited ones included. Matching goes by name and
        // argument count only; argument types are not checked.
        for (Method method : ad.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(ad, args);
                    return;
                } catch (InvocationTargetException e) {
                    // The wrapper is unwrapped so that the ad's own exception becomes the
                    // assertion's cause.
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Turning prefetch off while its request is on its way drops it: nothing comes back, and a
     * later loadAd loads. Off and on again after a ready prefetch: loadAd reports no ad before one
     * has loaded, and that ad shows.
     */
    private void dropsThePendingPrefetchForGood(Object inFlight, Object ready) {
        call(inFlight, "setListener", events);
        // The task is taken before prefetch is switched off so the test can still watch it finish.
        Object request = field(inFlight, "prefetchRequestHandler");
        call(inFlight, "setPrefetch", false);
        await("dropped prefetch ended", () -> ((AsyncTask<?, ?, ?>) request).getStatus() == AsyncTask.Status.FINISHED);
        // Nothing was seen after the dropped task finished, so its answer reached no listener.
        assertTrue(events.seen.isEmpty());
        call(inFlight, "loadAd");
        await("loaded", () -> events.has("loaded"));

        events.seen.clear();
        call(ready, "setListener", events);
        await("prefetched", () -> (Boolean) field(ready, "prefetchReady"));
        call(ready, "setPrefetch", false);
        call(ready, "setPrefetch", true);
        call(ready, "loadAd");
        assertTrue(events.seen.isEmpty());
        await("loaded", () -> events.has("loaded"));
        call(ready, "showAd");
        activity = startAdActivity();
        assertFalse(activity.get().isFinishing());
        assertEquals("[loaded, show, shown]", events.seen.toString());
        // activity is the base class's field and is cleared once this helper has destroyed it.
        activity.pause().stop().destroy();
        activity = null;
    }

    @Test
    public void turningPrefetchOffDropsThePendingPrefetchForGood() throws Exception {
        // Two ids are for interstitials and two for rewardables, each pair made up of one
        // in-flight case and one ready case; all four use an interstitial creative.
        for (String adUnitId : new String[] {"j3off", "j3again", "j3roff", "j3ragain"}) {
            creative(adUnitId, "interstitial");
        }
        ObtaVelSettings.setPrefetch(true);
        dropsThePendingPrefetchForGood(ObtaVelInterstitial.getInterstitial(application, "j3off"), ObtaVelInterstitial.getInterstitial(application, "j3again"));
        events.seen.clear();
        dropsThePendingPrefetchForGood(ObtaVelRewardable.getRewardable(application, "j3roff"), ObtaVelRewardable.getRewardable(application, "j3ragain"));
    }

    /**
     * A prefetched ad promoted while a live request is still on its way: the live request's late
     * end leaves the promoted ad alone, and that ad shows.
     */
    private void promotionDropsTheLiveRequest(Object ad) throws Exception {
        call(ad, "setListener", events);
        ((AsyncTask<?, ?, ?>) field(ad, "prefetchRequestHandler")).get(); // answered, not yet handled
        Object live;
        // The socket is bound on loopback with a backlog of 1 and never answers, so the live
        // request started by loadAd stays pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ObtaVelSettings.setAdServer("127.0.0.1:" + silent.getLocalPort() + "/m/v1/ad");
            call(ad, "loadAd");
            live = field(ad, "requestHandler");
            await("prefetched", () -> (Boolean) field(ad, "prefetchReady"));
            // Now that the prefetch is handled, this loadAd promotes it while the live request is
            // still pending.
            call(ad, "loadAd");
            // The ad server is restored before the try block closes the socket; closing it ends
            // the live request late, after promotion.
            ObtaVelSettings.setAdServer(adServer.adServerSetting());
        }
        // The live request's end is awaited first, so the show below proves that its late end left
        // the promoted ad intact.
        await("live request ended", () -> ((AsyncTask<?, ?, ?>) live).getStatus() == AsyncTask.Status.FINISHED);
        call(ad, "showAd");
        activity = startAdActivity();
        assertEquals("[loaded, show, shown]", events.seen.toString());
        activity.pause().stop().destroy();
        activity = null;
    }

    @Test
    public void promotionDropsTheLiveRequestStillOnItsWay() throws Exception {
        creative("j3live", "interstitial");
        creative("j3rlive", "interstitial");
        ObtaVelSettings.setPrefetch(true);
        promotionDropsTheLiveRequest(ObtaVelInterstitial.getInterstitial(application, "j3live"));
        events.seen.clear();
        promotionDropsTheLiveRequest(ObtaVelRewardable.getRewardable(application, "j3rlive"));
    }

    @Test
    public void promotesAPrefetchedAdWithoutANewRequestAndPrefetchesAfterEachShow() throws Exception {
        creative("j3", "interstitial");
        ObtaVelSettings.setPrefetch(true);
        Interstitial interstitial = (Interstitial) ObtaVelInterstitial.getInterstitial(application, "j3");
        interstitial.setListener(events);
        await("prefetched", () -> (Boolean) field(interstitial, "prefetchReady"));
        // The one request so far is the prefetch.
        assertEquals(1, adServer.adRequests().size());

        interstitial.loadAd();
        assertEquals("[loaded]", events.seen.toString());
        assertTrue(interstitial.isAdReady());
        // loadAd reported loaded at once and the count is unchanged: promotion costs no request.
        assertEquals(1, adServer.adRequests().size());

        interstitial.showAd();
        ActivityController<MRAIDInterstitialActivity> activity = startAdActivity();
        await("next prefetched", () -> (Boolean) field(interstitial, "prefetchReady"));
        // Showing the ad starts the next prefetch, which makes the second request.
        assertEquals(2, adServer.adRequests().size());

        // Turning prefetch off drops the pending ad: the next load asks the server again.
        interstitial.setPrefetch(false);
        tap(page(activity.get()), "mraid://close");
        activity.pause().stop().destroy();
        interstitial.loadAd();
        // A loaded after index 0 is the new one, since the first loaded entry sits at index 0.
        await("loaded anew", () -> events.seen.lastIndexOf("loaded") > 0);
        // The third request shows that the dropped prefetch was not reused.
        assertEquals(3, adServer.adRequests().size());
    }

    @Test
    public void dropsAFailedPrefetchSilently() {
        ObtaVelSettings.setPrefetch(true);
        // No creative is set up for this id, unlike the others.
        Interstitial interstitial = (Interstitial) ObtaVelInterstitial.getInterstitial(application, "prefetchnofill");
        interstitial.setListener(events);
        // The prefetch has been dropped once one request was made and its task field is null; the
        // listener heard nothing.
        await("prefetch dropped", () -> adServer.adRequests().size() == 1 && field(interstitial, "prefetchRequestHandler") == null);
        assertTrue(events.seen.isEmpty());

        interstitial.loadAd();
        await("failed", () -> events.has("failed"));
        // loadAd makes a request of its own, the second, and that one reports failed.
        assertEquals(2, adServer.adRequests().size());
    }
}
