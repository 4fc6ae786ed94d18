package ai.evmeto.android.sdk

/**
 * Callbacks of [EvmetoBannerAd], on the main thread. Every callback passes the ad, so one listener
 * can serve several banners. A load failure reaches [onAdFailedToLoad], [onError] and
 * [onAdLoadFailedWithError]; implement the one that suits. Only [onAdLoaded] must be implemented.
 */
interface EvmetoBannerAdListener {
    fun onAdLoaded(ad: EvmetoBannerAd)
    fun onAdFailedToLoad(ad: EvmetoBannerAd, error: Throwable) {}
    fun onAdLoadFailedWithError(ad: EvmetoBannerAd, error: Throwable) {}
    fun onError(error: Throwable) {}
    /** The banner's view counted an impression (at least half visible for one second). */
    fun onAdImpression(ad: EvmetoBannerAd) {}
    fun onAdClicked(ad: EvmetoBannerAd) {}
    /** The user closed the banner; it is hidden and detached. */
    fun onAdClosed(ad: EvmetoBannerAd) {}
    /** A banner was put on screen while the player is paused inside one of its playback windows. */
    fun onBannerShown(ad: EvmetoBannerAd) {}
    /** The banner was taken off screen when playback resumed. */
    fun onBannerHidden(ad: EvmetoBannerAd) {}
}
