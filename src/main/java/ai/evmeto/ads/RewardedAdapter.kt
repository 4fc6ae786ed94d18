/*
 * Bridges an Evmeto rewarded ad to the Google Mobile Ads mediation API by relaying the Evmeto
 * SDK's listener events to the mediation callbacks. A successful load passes this adapter to
 * loadCallback and stores the returned adCallback, which every later show, impression, close,
 * click and reward report uses. showAd checks readiness first and reports a failure instead of
 * showing.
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
 * Mediation adapter for rewarded ads.
 */
class RewardedAdapter(adUnitId: String) : MediationRewardedAd, EvmetoRewardedAdListener {
    var rewardedAd: EvmetoRewardedAd? = null
    var loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null
    var adCallback: MediationRewardedAdCallback? = null

    override fun showAd(context: Context) {
        // A null rewardedAd fails this check too, so it is reported as not ready.
        if (rewardedAd?.isReady != true) {
            adCallback?.onAdFailedToShow(
                AdError(1, "Ad not ready", "EvmetoSDK")
            )
            return
        }
        // The safe cast yields null when the context is not an Activity.
        rewardedAd?.show(context as? Activity)
    }

    override fun onAdLoaded(ad: EvmetoRewardedAd) {
        // adCallback stays null until this runs, so earlier events are silently dropped.
        adCallback = loadCallback?.onSuccess(this)
    }

    override fun onAdFailedToLoad(ad: EvmetoRewardedAd, error: Throwable) {
        // Code 2 separates load failures from code 1 show failures; a null message becomes fixed
        // text.
        loadCallback?.onFailure(
            AdError(2, error.message ?: "Load failed", "EvmetoSDK")
        )
    }

    override fun onAdShown(ad: EvmetoRewardedAd) {
        adCallback?.onAdOpened()
        adCallback?.reportAdImpression()
    }

    override fun onAdClosed(ad: EvmetoRewardedAd) {
        adCallback?.onAdClosed()
    }

    /**
     * Only the click is reported here; no leave-application event is sent.
     */
    override fun onAdClicked(ad: EvmetoRewardedAd) {
        adCallback?.reportAdClicked()
    }

    override fun onUserEarnedReward(ad: EvmetoRewardedAd, reward: EvmetoReward) {
        // The SDK reward is wrapped in RewardItemAdapter before being handed to the mediation
        // callback.
        adCallback?.onUserEarnedReward(RewardItemAdapter(reward))
    }
}
