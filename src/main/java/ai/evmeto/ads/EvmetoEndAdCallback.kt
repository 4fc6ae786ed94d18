package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoEndAd
import ai.evmeto.android.sdk.EvmetoError

/** Forwards placement callbacks to the end ad's current listener, if one is set. */
internal class EvmetoEndAdCallback(private val ad: EvmetoEndAd) : PlacementAdListener {
    override fun onAdReady() { ad.listener?.onAdLoaded(ad) }
    override fun onAdFailed(error: EvmetoError) { ad.listener?.onAdFailedToLoad(ad, error) }
    override fun onAdShown() { ad.listener?.onAdShown(ad) }
    override fun onAdClosed() { ad.listener?.onAdClosed(ad) }
}
