package ai.evmeto.android.sdk

/**
 * Callbacks of an [EvmetoInsertAd]'s chain of story ads: each ad loaded, shown and closed, a load
 * failure that ends the chain, and the end of the chain.
 */
public interface EvmetoInsertAdListener {
    fun onAdLoaded(ad: EvmetoInsertAd) {}
    fun onAdFailedToLoad(ad: EvmetoInsertAd, error: EvmetoError) {}
    fun onAdShown(ad: EvmetoInsertAd) {}
    fun onAdClosed(ad: EvmetoInsertAd) {}
    /** The episode gets no more ads (end-roll closed, ad cap, repeated stale slots or a failed load). */
    fun onChainFinished(ad: EvmetoInsertAd) {}
}
