package ai.evmeto.android.sdk

/** Callbacks of an [EvmetoEndAd]: the load result, then the ad shown and closed. */
public interface EvmetoEndAdListener {
    fun onAdLoaded(ad: EvmetoEndAd)
    fun onAdFailedToLoad(ad: EvmetoEndAd, error: EvmetoError)
    fun onAdShown(ad: EvmetoEndAd) {}
    fun onAdClosed(ad: EvmetoEndAd) {}
}
