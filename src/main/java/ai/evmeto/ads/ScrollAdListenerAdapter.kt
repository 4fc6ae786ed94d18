package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoScrollAd

/**
 * Reads ad.listener on each callback; when it is null, the event is dropped.
 */
class ScrollAdListenerAdapter(val ad: EvmetoScrollAd) : PlacementAdListener {
    override fun onAdReady() { ad.listener?.onAdLoaded(ad) }
    override fun onAdFailed(error: EvmetoError) { ad.listener?.onAdFailedToLoad(ad, error) }
    override fun onAdShown() { ad.listener?.onAdShown(ad) }
    override fun onAdDetached() { ad.listener?.onAdHidden(ad) }
    /** An inline ad is never closed full-screen; it leaves through [onAdDetached]. */
    override fun onAdClosed() {}
}
