package com.obtavel.android.sdk;

/**
 * Implemented by the app to hear a rewarded ad's events; onRewardableRewardUser carries the reward
 * that the creative grants.
 */
public interface ObtaVelRewardableListener {

    void onRewardableLoaded(ObtaVelRewardable rewardable);
    void onRewardableFailed(ObtaVelRewardable rewardable);
    void onRewardableShow(ObtaVelRewardable rewardable);
    void onRewardableShown(ObtaVelRewardable rewardable);
    void onRewardableDismiss(ObtaVelRewardable rewardable);
    void onRewardableDismissed(ObtaVelRewardable rewardable);
    void onRewardableRewardUser(ObtaVelRewardable rewardable, ObtaVelReward reward);

}
