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
    override fun notifyLoaded() { ad.listener?.onAdLoaded(ad) }
    override fun notifyFailed(error: EvmetoError) { ad.listener?.onAdFailedToLoad(ad, error) }
    override fun notifyShown() { ad.listener?.onAdShown(ad) }
    override fun notifyClosed() { ad.listener?.onAdClosed(ad) }
}
