/*
 * Handles a failed rewarded load by marking the ad not ready, reporting the error to its delegate,
 * then detaching the delegate and cancelling the ad's scope.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoRewardedAd

import kotlinx.coroutines.cancel

internal class RewardedLoadFailedHandler(
    private val rewardedAd: EvmetoRewardedAd,
    private val error: Throwable
) {
    fun run() {
        rewardedAd.ready = false
        rewardedAd.delegate?.onAdFailedToLoad(rewardedAd, error)

        // Clear the listener
        rewardedAd.delegate = null
        rewardedAd.scope.cancel()
    }
}
