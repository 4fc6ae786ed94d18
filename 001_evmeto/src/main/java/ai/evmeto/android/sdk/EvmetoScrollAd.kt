/*
 * Public wrapper that builds a scroll-placement AdCore and routes its events through a
 * ScrollAdCallbacks adapter to an optional listener. The expected order is load, then attach to a
 * container, then toggle playback with setPlaying. detach releases the player, and destroy tears
 * down the core.
 */
package ai.evmeto.android.sdk

import ai.evmeto.device.AdCore
import ai.evmeto.device.PlaybackTickTask
import ai.evmeto.device.ScrollAdCallbacks

import android.view.View
import android.view.ViewGroup

import androidx.annotation.MainThread

import kotlinx.coroutines.launch

@Suppress("unused")
class EvmetoScrollAd internal constructor(internal val core: AdCore) {

    constructor(
        adUnitId: String,
        creativeTypes: Set<CreativeType> = emptySet(),
        bidFloor: Double = 0.0,
        adSize: EvmetoAdSize? = null,
        episode: Int? = null,
        episodeUrl: String? = null,
    ) : this(
        AdCore(
            adUnitId = adUnitId,
            placement = Placement.SCROLL,
            creativeTypes = creativeTypes,
            bidFloor = bidFloor,
            adSize = adSize,
            episode = episode,
            episodeUrl = episodeUrl,
        )
    )

    internal var listener: EvmetoScrollAdListener? = null

    private val coreListener = ScrollAdCallbacks(this)

    val isReady: Boolean
        get() = core.readyAd != null

    fun load(listener: EvmetoScrollAdListener? = null) {
        this.listener = listener
        core.load(coreListener)
    }

    @MainThread
    fun attach(
        container: ViewGroup,
        durationSeconds: Int? = null,
        useDefaultSwipeOverlay: Boolean = true,
        onAdPlaybackTick: ((Int) -> Unit)? = null,
        listener: EvmetoScrollAdListener? = null,
    ) {
        // Unlike load, which always replaces the listener (even with null), attach keeps the
        // previous listener when none is passed. The callbacks are set so the core has the adapter
        // before attach runs.
        if (listener != null) this.listener = listener
        core.callbacks = coreListener
        core.attach(container, durationSeconds, useDefaultSwipeOverlay, onAdPlaybackTick)
    }

    /** Starts or pauses playback of the attached ad. */
    @MainThread
    fun setPlaying(playing: Boolean) {
        val player = core.player ?: return
        // Does nothing without a player or when the state is unchanged. The started flag makes
        // onStarted fire only on the first play.
        if (player.isPlaying == playing) return
        player.isPlaying = playing
        if (playing && !player.started) {
            player.started = true
            player.callbacks.onStarted()
        }
        player.callbacks.onPlayingChanged(playing)
        if (playing) {
            if (player.hasOverlay) player.overlayView?.visibility = View.VISIBLE
            // Cancelling first keeps a single tick job running. With no positive duration, one
            // tick of 0 is reported and no job starts.
            player.tickJob?.cancel()
            if (player.durationSeconds <= 0) {
                player.notifyTick(0)
                return
            }
            player.tickJob = player.scope.launch { PlaybackTickTask(player) }
        } else {
            player.pause()
            if (player.hasOverlay) player.overlayView?.visibility = View.GONE
        }
    }

    @MainThread
    fun detach() {
        core.player?.release()
        listener?.onAdHidden(this)
    }

    @MainThread
    fun destroy() {
        core.destroy()
        listener = null
    }
}
