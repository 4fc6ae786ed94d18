package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoScrollAd

/**
 * Reads ad.listener on each callback; when it is null, the event is dropped.
 */
class ScrollAdListenerAdapter(val ad: EvmetoScrollAd) : PlacementAdListener {
    override fun onLoaded() { ad.listener?.onAdLoaded(ad) }
    override fun onFailed(error: EvmetoError) { ad.listener?.onAdFailedToLoad(ad, error) }
    override fun onShown() { ad.listener?.onAdShown(ad) }
    override fun onHidden() { ad.listener?.onAdHidden(ad) }
}
