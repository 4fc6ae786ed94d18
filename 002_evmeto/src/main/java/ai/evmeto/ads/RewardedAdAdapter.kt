/*
 * Adapts the SDK's rewarded-ad listener events to Google mobile ads mediation callbacks. A caller
 * sets ad and loadCallback. onAdLoaded hands this adapter to loadCallback.onSuccess and keeps the
 * rewarded callback it returns, and later show, click, close and reward events go through that
 * callback. Load failures reach loadCallback.onFailure with code 2, and showing an ad that is not
 * ready reports code 1.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoReward
import ai.evmeto.android.sdk.EvmetoRewardedAd
import ai.evmeto.android.sdk.EvmetoRewardedAdListener

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback

/**
 * Bridges a EvmetoRewardedAd to the Google mediation rewarded interface. Show, click and reward
 * events go nowhere until a load succeeds, because rewardedCallback stays null until then.
 */
class RewardedAdAdapter(adUnitId: String) : MediationRewardedAd, EvmetoRewardedAdListener {
    var ad: EvmetoRewardedAd? = null
    private var rewardedCallback: MediationRewardedAdCallback? = null
    var loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null

    override fun showAd(context: Context) {
        // A null ad counts as not ready here, the same as an ad whose isReady is false.
        if (ad?.isReady == true) {
            // Pass the context along only when it is an Activity
            ad?.show(context as? Activity)
        } else {
            rewardedCallback?.onAdFailedToShow(
                AdError(1, "Ad not ready", "EvmetoSDK")
            )
        }
    }

    override fun onAdLoaded(ad: EvmetoRewardedAd) {
        // Replaced on each successful load, so a later load sends events to the newest callback.
        rewardedCallback = loadCallback?.onSuccess(this)
    }

    override fun onAdFailedToLoad(ad: EvmetoRewardedAd, error: Throwable) {
        // A null error message falls back to the fixed text "Load failed".
        loadCallback?.onFailure(
            AdError(
                2,
                error.message ?: "Load failed",
                "EvmetoSDK"
            )
        )
    }

    override fun onAdShown(ad: EvmetoRewardedAd) {
        // One shown event reports both opening and the impression, in that order.
        rewardedCallback?.onAdOpened()
        rewardedCallback?.reportAdImpression()
    }

    override fun onAdClosed(ad: EvmetoRewardedAd) {
        rewardedCallback?.onAdClosed()
    }

    override fun onAdClicked(ad: EvmetoRewardedAd) {
        rewardedCallback?.reportAdClicked()
    }

    override fun onUserEarnedReward(ad: EvmetoRewardedAd, reward: EvmetoReward) {
        rewardedCallback?.onUserEarnedReward(MappedRewardItem(reward))
    }
}
