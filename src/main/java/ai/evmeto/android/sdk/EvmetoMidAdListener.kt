package ai.evmeto.android.sdk

/** Callbacks of an [EvmetoMidAd]: the load result, then the ad shown and closed. */
public interface EvmetoMidAdListener {
    fun onAdLoaded(ad: EvmetoMidAd)
    fun onAdFailedToLoad(ad: EvmetoMidAd, error: EvmetoError)
    fun onAdShown(ad: EvmetoMidAd) {}
    fun onAdClosed(ad: EvmetoMidAd) {}
}
