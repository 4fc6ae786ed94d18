/*
 * Handles a failed interstitial load: marks the ad not ready, notifies and then clears its
 * delegate, and cancels the ad's scope.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd

import kotlinx.coroutines.cancel

class InterstitialLoadFailureTask(
    private val ad: EvmetoInterstitialAd,
    private val error: Throwable
) {
    fun execute() {
        ad.isReady = false
        ad.delegate?.onAdFailedToLoad(ad, this.error)
        ad.delegate = null
        ad.scope.cancel()
    }
}
