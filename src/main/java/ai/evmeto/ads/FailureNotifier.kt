/*
 * Fails the ad: marks it unready, tells its delegate, then cancels its child coroutines.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoRewardedAd
import kotlinx.coroutines.cancelChildren

internal class FailureNotifier(
    private val ad: EvmetoRewardedAd,
    private val error: Throwable
) {
    fun notifyFailure() {
        ad.ready = false
        ad.delegate?.onAdFailedToLoad(ad, error)
        // Cleared afterwards, so repeat calls notify nobody.
        ad.delegate = null
        ad.scope.coroutineContext.cancelChildren()
    }
}
