// Stand-in for the Google Mobile Ads SDK's
// com.google.android.gms.ads.mediation.MediationRewardedAdCallback; at run time the host app
// provides the real class. Only the members the adapter calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback {
    void onAdOpened();

    void reportAdImpression();

    void onAdClosed();

    void reportAdClicked();

    void onAdFailedToShow(AdError adError);

    void onUserEarnedReward(RewardItem rewardItem);
}
