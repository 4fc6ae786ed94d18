package ai.evmeto.android.sdk

/** Callbacks of an [EvmetoScrollAd]: the load result, then the ad shown in and hidden from its container. */
public interface EvmetoScrollAdListener {
    fun onAdLoaded(ad: EvmetoScrollAd)
    fun onAdFailedToLoad(ad: EvmetoScrollAd, error: EvmetoError)
    fun onAdShown(ad: EvmetoScrollAd) {}
    fun onAdHidden(ad: EvmetoScrollAd) {}
}

/** The scroll ad's name for the placement engine's listener. */
internal typealias EvmetoAdListener = ai.evmeto.ads.PlacementAdListener
