package ai.evmeto.android.sdk

import ai.evmeto.ads.MidAdListenerAdapter
import ai.evmeto.ads.PlacementAd

import android.app.Activity

import androidx.annotation.MainThread

/**
 * Full-screen ad for the [Placement.MID] placement.
 *
 * One [MidAdListenerAdapter] is kept for the lifetime of the instance and
 * forwards the core's events to the current [EvmetoMidAdListener].
 */
class EvmetoMidAd(
    private val core: PlacementAd
) {
    internal var listener: EvmetoMidAdListener? = null

    /**
     * Created once and reused for every load and show, so the core always reports through the same
     * object.
     */
    private val bridge = MidAdListenerAdapter(this)

    constructor(
        adUnitId: String,
        creativeTypes: Set<CreativeType> = emptySet(),
        bidFloor: Double = 0.0,
        adSize: EvmetoAdSize? = null
    ) : this(
        PlacementAd(
            adUnitId = adUnitId,
            placement = Placement.MID,
            creativeTypes = creativeTypes,
            bidFloor = bidFloor,
            adSize = adSize
        )
    )

    /** `true` when an ad is loaded and can be shown. */
    val isReady: Boolean get() = core.readyAd != null

    /**
     * Fetch the next ad. [listener] receives the load result.
     */
    fun load(listener: EvmetoMidAdListener? = null) {
        // Replaces any earlier listener, even with null.
        this.listener = listener
        core.load(bridge)
    }

    /**
     * Present the loaded ad full-screen. [listener], when non-null, replaces
     * the one given to [load].
     */
    fun show(activity: Activity?, listener: EvmetoMidAdListener? = null) {
        // A null argument keeps the listener given to load.
        if (listener != null) this.listener = listener
        // Reassigned on every show so show events route through the bridge, whatever core.listener
        // held before.
        core.listener = bridge
        core.show(activity)
    }

    /**
     * Discard the loaded ad and drop the listener.
     */
    @MainThread
    fun destroy() {
        core.destroy()
        listener = null
    }
}
