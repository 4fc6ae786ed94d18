package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoFeedAd
import ai.evmeto.android.sdk.EvmetoFeedAdListener

/**
 * Marks the ad as not ready and reports the load failure to its delegate.
 */
internal class AdLoadFailureNotifier(
    private val ad: EvmetoFeedAd,
    private val error: Throwable
) {

    fun notifyFailure() {
        ad.ready = false

        ad.delegate?.onAdFailedToLoad(ad, error)
    }
}
