/*
 * Marks the banner not ready, then passes the load error to its delegate, if one is set.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

internal class BannerLoadFailedAction(
    private val ad: EvmetoBannerAd,
    private val error: Throwable
) {
    fun run() {
        ad.ready = false
        ad.delegate?.onAdFailedToLoad(ad, error)
    }
}
