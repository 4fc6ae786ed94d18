/*
 * Callbacks that EvmetoRewardedAd delivers for load outcome, display, clicks, closing and granted
 * rewards.
 */
package ai.evmeto.android.sdk

 interface EvmetoRewardedAdListener {
    fun onAdLoaded(ad: EvmetoRewardedAd)
    fun onAdFailedToLoad(ad: EvmetoRewardedAd, error: Throwable)
    fun onAdShown(ad: EvmetoRewardedAd)
    fun onAdClosed(ad: EvmetoRewardedAd)
    fun onAdClicked(ad: EvmetoRewardedAd)
    fun onUserEarnedReward(ad: EvmetoRewardedAd, reward: EvmetoReward)
}
