/*
 * Checks a rewardable ad from end to end. getRewardable gives back one instance per ad unit id,
 * whether it is asked with a container or the application, with extras or without. The ad loads
 * and shows in the MRAID activity, and an MNReward tap reaches the listener as a reward before the
 * dismissal.
 */
package com.obtavel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.obtavel.android.sdk.internal.mraid.MRAIDInterstitialActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class RewardableTest extends AdTestCase {

    @Test
    public void rewardsTheUserWhenTheCreativeGrantsIt() throws Exception {
        FrameLayout container = new FrameLayout(application);
        ObtaVelRewardable rewardable = ObtaVelRewardable.getRewardable(container, "j4", Collections.singletonMap("level", "3"));
        // Each later lookup, including one with null extras, returns the instance first made with
        // level=3.
        assertSame(rewardable, ObtaVelRewardable.getRewardable(application, "j4"));
        assertSame(rewardable, ObtaVelRewardable.getRewardable(container, "j4"));
        assertSame(rewardable, ObtaVelRewardable.getRewardable(application, "j4", null));

        creative("j4", "rewarded");
        rewardable.setListener(events);
        rewardable.loadAd();
        await("loaded", () -> events.has("loaded"));
        assertTrue(rewardable.isAdReady());

        rewardable.showAd();
        ActivityController<MRAIDInterstitialActivity> activity = startAdActivity();
        // The reward tap waits until the server has counted the impression.
        await("impression", () -> adServer.impressions().contains("j4"));
        tap(page(activity.get()), "mraid://MNReward?type=coins&amount=10");
        tap(page(activity.get()), "mraid://close");
        activity.pause().stop().destroy();
        // The reward arrives between shown and dismiss, with its type and amount taken from the
        // tapped URL.
        assertEquals("[loaded, show, shown, reward coins 10, dismiss, dismissed]", events.seen.toString());
    }
}
