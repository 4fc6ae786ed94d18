package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

/**
 * Marks [ad] not ready after a load failure with [error] and notifies its delegate.
 */
internal class NotifyBannerLoadFailedJob(
    private val ad: EvmetoBannerAd,
    private val error: Throwable,
) {
    /**
     * ready is cleared before the delegate runs, so the delegate sees the ad as not ready. With no
     * delegate only the flag changes.
     */
    fun run() {
        ad.isReady = false
        ad.delegate?.onAdFailedToLoad(ad, error)
    }
}
