/*
 * Wraps a PlacementAd built for the END placement and routes load and show through one
 * EvmetoEndAdCallback created with this wrapper. isReady turns true once the core holds a ready
 * ad, so load must come before show.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.EvmetoEndAdCallback
import ai.evmeto.ads.PlacementAd
import android.app.Activity
import androidx.annotation.MainThread

public class EvmetoEndAd(
    internal val core: PlacementAd,
) {
    public constructor(
        adUnitId: String,
        creativeTypes: Set<CreativeType> = emptySet(),
        bidFloor: Double = 0.0,
        adSize: EvmetoAdSize? = null,
    ) : this(
        PlacementAd(
            adUnitId = adUnitId,
            placement = Placement.END,
            creativeTypes = creativeTypes,
            bidFloor = bidFloor,
            adSize = adSize,
        ),
    )

    internal var listener: EvmetoEndAdListener? = null

    private val callback = EvmetoEndAdCallback(this)

    val isReady: Boolean
        get() = core.readyAd != null

    fun load(listener: EvmetoEndAdListener? = null) {
        this.listener = listener
        core.load(callback)
    }

    fun show(activity: Activity?, listener: EvmetoEndAdListener? = null) {
        // A null listener here keeps whichever listener load stored.
        if (listener != null) this.listener = listener
        // Before each show, the core's listener is set to the same callback that load passed in.
        core.listener = callback
        core.show(activity)
    }

    @MainThread
    fun destroy() {
        core.destroy()
        // Cleared after the core is destroyed, so this wrapper stops holding the caller's
        // listener.
        listener = null
    }
}
