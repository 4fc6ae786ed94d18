package ai.evmeto.android.sdk

/**
 * Callbacks of [EvmetoFeedAd], on the main thread. Every callback passes the ad, so one listener can
 * serve several feed ads. Only [onAdLoaded] must be implemented.
 */
interface EvmetoFeedAdListener {
    fun onAdLoaded(ad: EvmetoFeedAd)
    fun onAdFailedToLoad(ad: EvmetoFeedAd, error: Throwable) {}
    /** The first [EvmetoFeedAd.setPlaying] (true) of the ad counted its impression. */
    fun onAdImpression(ad: EvmetoFeedAd) {}
    fun onAdClicked(ad: EvmetoFeedAd) {}
    /** Once a second while playing: the seconds left before the ad may be swiped away (down to 0). */
    fun onAdPlaybackTick(ad: EvmetoFeedAd, secondsLeft: Int) {}
}
