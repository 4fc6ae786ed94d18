package ai.evmeto.android.sdk

import ai.evmeto.ads.AdCreative
import ai.evmeto.ads.CountdownJob
import ai.evmeto.ads.PlacementAd
import ai.evmeto.ads.ScrollAdListenerAdapter

import android.view.View
import android.view.ViewGroup

import androidx.annotation.MainThread

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * High-level scroll-video ad helper.
 *
 * Wraps a [PlacementAd] with a minimal control surface used by feed UIs:
 *  - [isReady]  — true while the underlying creative is loaded
 *  - [load]     — fetches the creative
 *  - [attach]   — hands the container view to the SDK
 *  - [setPlaying] — resume/pause the video, show/hide the progress bar and
 *                   start/cancel the countdown timer
 *  - [detach]   — tear down per-show state but keep the ad loaded for reuse
 *  - [destroy]  — full teardown including creative + listener
 *
 * @param adUnitId Ad unit id.
 * @param creativeTypes Requested creative types. Defaults to an empty set.
 * @param bidFloor Bid floor (0.0 by default).
 * @param adSize Preferred ad size.
 * @param episode Initial episode number.
 * @param episodeUrl Initial episode URL.
 */
class EvmetoScrollAd(
    private val core: PlacementAd,
) {
    /**
     * Convenience constructor — equivalent to `EvmetoScrollAd(PlacementAd(...))`.
     */
    constructor(
        adUnitId: String,
        creativeTypes: Set<CreativeType> = emptySet(),
        bidFloor: Double = 0.0,
        adSize: EvmetoAdSize? = null,
        episode: Int? = null,
        episodeUrl: String? = null,
    ) : this(
        PlacementAd(
            adUnitId = adUnitId,
            placement = Placement.SCROLL,
            creativeTypes = creativeTypes,
            bidFloor = bidFloor,
            adSize = adSize,
            episode = episode,
            episodeUrl = episodeUrl,
        )
    )

    /** Mutable listener — reassignable per [load] call. */
    internal var listener: EvmetoScrollAdListener? = null

    /** Forwards core events to the mutable [listener]. */
    private val coreListener: EvmetoAdListener = ScrollAdListenerAdapter(this)

    /**
     * Is the underlying creative loaded and ready for [attach]?
     */
    val isReady: Boolean get() = core.readyAd != null

    // -------- Lifecycle --------

    /** Load the ad asynchronously with an optional [listener]. */
    fun load(listener: EvmetoScrollAdListener? = null) {
        // Always replaced, so calling load() with no argument drops the previous listener.
        this.listener = listener
        core.load(coreListener)
    }

    /**
     * Hand a container view to the SDK, which renders the ad into it.
     *
     * @param container The view to attach to.
     * @param durationSeconds Auto-hide timer duration in seconds. Null = no duration.
     * @param useDefaultSwipeOverlay Whether to use the SDK-bundled default swipe overlay.
     * @param onAdPlaybackTick Per-second playback tick callback.
     * @param listener Replaces the current listener when non-null.
     */
    @MainThread
    fun attach(
        container: ViewGroup,
        durationSeconds: Int? = null,
        useDefaultSwipeOverlay: Boolean = true,
        onAdPlaybackTick: ((Int) -> Unit)? = null,
        listener: EvmetoScrollAdListener? = null,
    ) {
        // Unlike load(), a null argument keeps the existing listener.
        if (listener != null) this.listener = listener
        // Re-bind the core listener to the adapter
        core.listener = coreListener
        core.attach(
            container = container,
            durationSeconds = durationSeconds,
            useDefaultSwipeOverlay = useDefaultSwipeOverlay,
            onAdPlaybackTick = onAdPlaybackTick,
        )
    }

    /**
     * Pause / resume playback and control the SDK-managed progress bar
     * visibility:
     *
     *  - `true`  → show the progress bar and start the countdown timer.
     *  - `false` → hide the progress bar and cancel the timer.
     */
    @MainThread
    fun setPlaying(playing: Boolean) {
        // Does nothing until attach() has created the inline host.
        val host = core.inlineHost ?: return
        // A repeated call with the same state is ignored, so the countdown is not restarted.
        if (host.wasVisible == playing) return
        host.wasVisible = playing
        // Start the renderer on first play.
        if (playing && !host.mounted) {
            host.mounted = true
            host.renderer.start()
        }
        host.renderer.setPlaying(playing)
        if (playing) {
            if (host.progressEnabled) host.progressView?.visibility = View.VISIBLE
            // Any earlier countdown is cancelled first so only one job ticks at a time.
            host.timerJob?.cancel()
            // Zero or negative time fires the timer immediately with 0.
            if (host.secondsRemaining <= 0) {
                host.onTimerFired(0)
            } else {
                // Reports the seconds left, then counts the host's own counter down once a
                // second, so a countdown paused by setPlaying(false) resumes where it stopped.
                host.timerJob = host.scope.launch { CountdownJob(host).run() }
            }
        } else {
            host.cancelTimer()
            if (host.progressEnabled) host.progressView?.visibility = View.GONE
        }
    }

    /** Tear down per-show state and notify the listener that the ad was hidden. */
    @MainThread
    fun detach() {
        // The listener is notified even when no inline host exists.
        core.inlineHost?.onDestroyCreative()
        listener?.onAdHidden(this)
    }

    /** Full teardown. After this the ad cannot be re-attached. */
    @MainThread
    fun destroy() {
        core.destroy()
        // After teardown, adapter callbacks reach no listener.
        listener = null
    }
}

/** The renderer's first start, then its playing state, as the scroll ad drives them. */
private fun AdCreative.start() = show()
private fun AdCreative.setPlaying(playing: Boolean) = if (playing) show() else pause()
