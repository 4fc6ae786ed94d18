package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoMidAd
import ai.evmeto.android.sdk.EvmetoMidAdListener

/** Forwards placement callbacks to the mid ad's listener, if one is set. */
internal class MidAdListenerAdapter(private val ad: EvmetoMidAd) : PlacementAdListener {
    /**
     * The listener is read on each callback, so one set or cleared later is honored; with none
     * set, the event is dropped.
     */
    override fun onAdReady() { ad.listener?.onAdLoaded(ad) }
    override fun onAdFailed(error: EvmetoError) { ad.listener?.onAdFailedToLoad(ad, error) }
    override fun onAdShown() { ad.listener?.onAdShown(ad) }
    override fun onAdClosed() { ad.listener?.onAdClosed(ad) }
}
