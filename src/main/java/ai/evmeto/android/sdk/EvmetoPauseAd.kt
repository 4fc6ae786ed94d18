package ai.evmeto.android.sdk

import ai.evmeto.ads.AdRequestFactory
import ai.evmeto.ads.AdSession
import ai.evmeto.ads.BidLoader
import ai.evmeto.ads.PauseAdHost

import android.app.Activity
import android.view.ViewGroup

import androidx.annotation.MainThread

/**
 * Pause ad — an overlay shown over the episode player.
 *
 * Each [attach] requests a new ad for the [Placement.PAUSE] placement at
 * the player's current position and paints it into the container. VIDEO
 * creatives are never requested; a VIDEO fill is discarded.
 */
class EvmetoPauseAd(
    private val adUnitId: String,
    creativeTypes: Set<CreativeType> = emptySet(),
    private val bidFloor: Double = 0.0,
    private val adSize: EvmetoAdSize? = null
) {
    // PAUSE doesn't support VIDEO, so it isn't offered here.
    private val nonVideoCreativeTypes = (if (creativeTypes.isEmpty()) defaultCreativeTypes else creativeTypes) - CreativeType.VIDEO

    private var listener: EvmetoPauseAdListener? = null

    private var currentAd: AdSession? = null

    private var presenter: PauseAdHost? = null

    // Incremented on each attach/destroy; results of older requests are dropped.
    private var loadGeneration = 0

    companion object {
        /**
         * Used only when the caller passes an empty set. A caller set of {VIDEO} is not empty, so
         * it becomes empty once VIDEO is removed.
         */
        private val defaultCreativeTypes = setOf(CreativeType.CUSTOM, CreativeType.IMAGE, CreativeType.H5, CreativeType.H5_ZIP)

        // The Activity of the container's context, if it is one.
        private fun findActivity(container: ViewGroup): Activity? =
            container.context as? Activity
    }

    /**
     * Hide the overlay.
     */
    @MainThread
    fun detach() {
        // Only hides the overlay; the presenter and creative stay until attach or destroy.
        presenter?.detach()
    }

    /**
     * Request a pause ad and paint it into [container].
     *
     * @param container the view the ad overlay is painted into.
     * @param player adapter used to read the current playback position.
     * @param listener optional callbacks.
     */
    @MainThread
    fun attach(
        container: ViewGroup,
        player: EvmetoPlayerAdapter,
        listener: EvmetoPauseAdListener? = null
    ) {
        this.listener = listener

        // The listener is already replaced, so this failure goes to the new one.
        if (!EvmetoSDK.isInitialized) {
            listener?.onAdFailedToLoad(this, EvmetoError.InvalidRequest)
            return
        }

        // The previous overlay and creative are released first, so repeated attach calls never
        // stack overlays.
        presenter?.destroy()
        presenter = null
        currentAd?.renderer?.destroy()
        currentAd = null

        // Captured per request. A later attach or destroy bumps loadGeneration, so an older fill
        // has its renderer destroyed and an older error is not reported.
        val generation = ++loadGeneration
        BidLoader.loadAd(
            { ua, adid ->
                val positionMs = player.currentPositionMs.coerceAtLeast(0L)
                AdRequestFactory.createBidRequest(
                    adUnitId, bidFloor, Placement.PAUSE, nonVideoCreativeTypes, adSize, ua, adid, positionMs
                )
            },
            { ad ->
                if (generation != loadGeneration) {
                    ad.renderer.destroy()
                } else if (ad.creativeType == CreativeType.VIDEO) {
                    // The server filled VIDEO on this placement — discard it.
                    ad.renderer.destroy()
                    listener?.onAdFailedToLoad(this, EvmetoError.NoData)
                } else {
                    currentAd = ad
                    // Resolved lazily from the container; null when its context is not itself an
                    // Activity.
                    ad.contextProvider = { findActivity(container) }
                    val material = ad.material
                    val newPresenter = PauseAdHost(
                        ad.renderer,
                        ad.renderContext,
                        player,
                        material.positionGravity ?: "bottom",
                        material.positionOffsetYDp,
                        { listener?.onAdShown(this) },
                        { listener?.onAdHidden(this) }
                    )
                    presenter = newPresenter
                    newPresenter.attach(container)
                }
            },
            { error ->
                if (generation == loadGeneration) {
                    listener?.onAdFailedToLoad(this, error)
                }
            },
            false,
            null,
            false
        )
    }

    /**
     * Drop any pending request and release the overlay and its creative.
     */
    @MainThread
    fun destroy() {
        // Pending results from an earlier attach are dropped and their renderers destroyed.
        loadGeneration++
        presenter?.destroy()
        presenter = null
        currentAd?.renderer?.destroy()
        currentAd = null
    }
}
