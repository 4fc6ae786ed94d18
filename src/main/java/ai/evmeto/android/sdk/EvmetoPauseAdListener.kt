package ai.evmeto.android.sdk

/** Callbacks of an [EvmetoPauseAd]: a failed request, then the banner shown while paused and hidden on play. */
public interface EvmetoPauseAdListener {
    fun onAdFailedToLoad(ad: EvmetoPauseAd, error: EvmetoError) {}
    fun onAdShown(ad: EvmetoPauseAd) {}
    fun onAdHidden(ad: EvmetoPauseAd) {}
}
