package ai.evmeto.android.sdk

import ai.evmeto.ads.FullscreenAdDelegate

import android.app.Activity

/**
 * Full-screen interstitial ad.
 *
 * - [load] fetches the next ad; [isReady] is true once one is loaded.
 * - [show] displays the loaded ad full-screen.
 * - The listener is notified on load, failure, show and close.
 */
class EvmetoInterstitialAd(
    adUnitId: String,
    bidFloor: Double = 0.0,
    adSize: EvmetoAdSize? = null,
    creativeTypes: Set<CreativeType> = emptySet()
) {
    private val core = FullscreenAdDelegate(adUnitId, AdFormat.INTERSTITIAL, bidFloor, adSize, creativeTypes)

    private var listener: EvmetoInterstitialAdListener? = null

    /** `true` when an ad is loaded and can be shown. */
    val isReady: Boolean get() = core.loadedAd != null

    /**
     * Fetch the next ad. [listener] receives the load result.
     */
    fun load(listener: EvmetoInterstitialAdListener? = null) {
        // Replaces any earlier listener, even with null.
        this.listener = listener
        core.load(
            onLoaded = { listener?.onAdLoaded(this) },
            onError = { error -> listener?.onAdFailedToLoad(this, error) }
        )
    }

    /**
     * Present the loaded ad full-screen.
     */
    fun show(activity: Activity?) {
        core.show(activity, onShown = { listener?.onAdShown(this) }, onClosed = this::handleClosed, onRewardEarned = null)
    }

    /**
     * Discard the loaded ad and drop the listener.
     */
    fun destroy() {
        core.generation++
        // An ad that is currently on screen is not destroyed here.
        val cached = core.loadedAd?.takeIf { it !== core.showingAd }
        // showingAd's renderer is not destroyed here; only the reference is cleared. loadedAd is
        // destroyed only when it differs from it.
        core.loadedAd = null
        core.showingAd = null
        // Destroyed after the fields are cleared, so isReady is already false.
        cached?.renderer?.destroy()
        listener = null
    }

    private fun handleClosed() {
        // Cleared before the callback, so an onAdClosed that calls load with a new listener keeps
        // that listener.
        val closedListener = listener
        listener = null
        closedListener?.onAdClosed(this)
    }
}
