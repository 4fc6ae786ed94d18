/*
 * Puts an interstitial into a failed state: it clears readiness, notifies the delegate, detaches
 * it, then cancels the scope's child coroutines.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import kotlinx.coroutines.cancelChildren

class LoadFailedHandler(
    private val ad: EvmetoInterstitialAd,
    private val error: Throwable
) {
    fun handle() {
        ad.ready = false
        ad.delegate?.onAdFailedToLoad(ad, error)
        ad.delegate = null
        ad.scope.coroutineContext.cancelChildren()
    }
}
