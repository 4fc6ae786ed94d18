package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoAdSize
import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.Placement
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import java.util.UUID

/**
 * Interactive placement units: full-screen placements are presented with [show], inline
 * placements are rendered into a host-owned view with [attach]. The SDK downloads and renders
 * the ad; the app only supplies a unit id + floor price and receives the outcome through its
 * [PlacementAdListener].
 *
 * Each instance holds ONE pending ad. Re-[load] any time the slot is empty.
 */
class PlacementAd internal constructor(
    private val adUnitId: String,
    private val placement: Placement,
    private val creativeTypes: Set<CreativeType>,
    private val bidFloor: Double,
    private val adSize: EvmetoAdSize?,
    private val timeoutMs: Int? = null,
    private val mediationTag: String? = null,
    /** Episode number and URL sent in the request's content (the scroll placement passes them). */
    private val episode: Int? = null,
    private val episodeUrl: String? = null,
) {

    init {
        // PAUSE and STORY are rejected at construction, so every instance is either full-screen or
        // inline, and placement.fullscreen alone picks between show() and attach().
        require(placement != Placement.PAUSE) { "PAUSE is realtime — use EvmetoPauseAd instead" }
        require(placement != Placement.STORY) { "STORY is a self-driven chain — use EvmetoInsertAd instead" }
    }

    internal var listener: PlacementAdListener? = null

    /** The ready ad, held until it is shown. Non-null ⇔ slot filled. */
    internal var readyAd: AdSession? = null

    /** Live scroll-host for an attached inline ad, or null. */
    internal var inlineHost: ScrollAdHost? = null

    /**
     * Monotonic generation, bumped on every [load]. Discards a slow response that was
     * overtaken by a newer call.
     */
    private var loadGeneration = 0

    /**
     * Loads one ad into the slot. On success replaces any previously-loaded-but-not-shown
     * ad; the listener fires on success or failure.
     */
    fun load(listener: PlacementAdListener?) {
        // The listener is swapped before the init check, so even the uninitialized-SDK failure
        // reaches the new listener.
        this.listener = listener
        if (!EvmetoSDK.isInitialized) {
            listener?.onAdFailed(EvmetoError.InvalidRequest)
            return
        }
        readyAd?.let { old ->
            readyAd = null
            // An ad still on screen keeps its renderer because its inline host or full-screen
            // session is using it; only the slot is emptied.
            if (old !== shownAd) old.renderer.destroy()
        }
        // Each callback compares this captured value with loadGeneration, so only the newest load
        // may fill the slot or report.
        val generation = ++loadGeneration

        BidLoader.loadAd(
            buildRequest = { ua, adid ->
                AdRequestFactory.createBidRequest(
                    adUnitId = adUnitId,
                    bidFloor = bidFloor,
                    placement = placement,
                    creativeTypes = creativeTypes,
                    size = adSize,
                    ua = ua,
                    adid = adid,
                    episodeNumber = episode,
                    episodeUrl = episodeUrl,
                )
            },
            onLoaded = { ad ->
                if (generation != loadGeneration) {
                    "EvmetoPlacementAd: discarding a superseded load result"
                    // A superseded ad is referenced nowhere else, so its renderer is torn down
                    // here.
                    ad.renderer.destroy()
                } else {
                    readyAd = ad
                    // This reads the current listener, not the parameter, so a later load() or
                    // destroy() redirects or silences it.
                    this.listener?.onAdReady()
                }
            },
            onFailed = { err -> if (generation == loadGeneration) this.listener?.onAdFailed(err) },
            true,
            null,
            false
        )
    }

    // ── Inline (serve-and-view) display path ────────────────────────────────────

    /**
     * Attach this inline ad (loaded via [load]) into a host-owned [ViewGroup]. A dwell
     * mandated by the server takes precedence over [durationSeconds] (4 s when null).
     * Re-attaching releases the previous host.
     */
    fun attach(
        container: ViewGroup,
        durationSeconds: Int?,
        useDefaultSwipeOverlay: Boolean,
        onAdPlaybackTick: ((Int) -> Unit)?,
    ) {
        if (placement.fullscreen) {
            "EvmetoPlacementAd: $placement is full-screen — use show()"
            return
        }
        val ad = readyAd ?: run {
            "EvmetoPlacementAd: not ready"
            return
        }
        // The old host is released before the new one is built, so at most one InlineAdHost exists
        // per instance.
        inlineHost?.let {
            "EvmetoPlacementAd: re-attach — releasing the previous scroll host"
            it.release()
        }
        inlineHost = null

        // The Activity is read lazily from the slot and is null when the slot's context is not an
        // Activity.
        val slotContextProvider: () -> Activity? = { container.context as? Activity }
        ad.contextProvider = slotContextProvider
        // A server-mandated dwell overrides the app's own request; otherwise the app's value
        // stands, falling back to 4 s.
        val dwell = if (ad.minViewDurationSec > 0) ad.minViewDurationSec.toInt() else durationSeconds ?: 4
        // Dwell example: server 6 gives 6; server 0 and app null give 4; server 0 and app 10 give
        // 10.
        val host = InlineAdHost(
            renderer = ad.renderer,
            presenter = ad.renderContext.copy(
                onUseCustomClose = null
            ),
            minViewDurationSec = dwell,
            progressEnabled = useDefaultSwipeOverlay,
            onTick = onAdPlaybackTick
        ) {
            // The identity checks keep a newer load's ad from being cleared when an older host
            // detaches.
            inlineHost = null
            if (shownAd === ad) shownAd = null
            if (readyAd === ad) readyAd = null
            listener?.onAdDetached()
        }
        inlineHost = host
        // Marking the ad as shown stops a later load() from destroying the renderer this host
        // draws with.
        shownAd = ad
        host.attach(container)
        // onAdShown fires once the host is attached, not when the ad becomes visible.
        listener?.onAdShown()
    }

    // ── Full-screen display path ────────────────────────────────────────────────

    private var shownAd: AdSession? = null

    /** Shows the loaded ad full-screen, then auto-clears the slot. [activity] should be the host for a full-screen ad. */
    fun show(activity: Activity?) {
        if (placement.fullscreen.not()) {
            "EvmetoPlacementAd: $placement is inline — use attach()"
            return
        }
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            "EvmetoPlacementAd: invalid activity"
            return
        }
        val ad = readyAd
        if (ad == null) {
            "EvmetoPlacementAd: not ready"
            return
        }

        // Single-in-flight.
        if (shownAd != null) {
            "EvmetoPlacementAd: an ad is already on screen"
            return
        }
        shownAd = ad

        // startActivity below may throw for a dead host Activity; SDK code must never crash
        // the host, so a failed start cleans up and reports onAdClosed.
        ad.contextProvider = { activity }

        // Server-provided view durations switch the full-screen chrome to a countdown.
        val minViewSec = ad.minViewDurationSec
        // Example: min 5 and max 0 give 5 and COUNTDOWN; both 0 give STANDARD.
        val maxViewSec = maxOf(ad.maxViewDurationSec, minViewSec)
        val adMode = if (maxViewSec > 0) AdMode.COUNTDOWN else AdMode.STANDARD
        val session = RenderSession(
            renderer = ad.renderer,
            presenter = ad.renderContext,
            adMode = adMode,
            minViewDurationSec = minViewSec,
            maxViewDurationSec = maxViewSec,
            rewardOnDismissFallback = false,
            onPresented = {
                listener?.onAdShown()
            },
            onClosed = { reason ->
                when (reason) {
                    CloseReason.SKIP -> ad.tracker.fireEventWithViewTime("ad_skip")
                    CloseReason.CLOSE -> ad.tracker.fireEventWithViewTime("ad_closed")
                }
                if (shownAd === ad) shownAd = null
                if (readyAd === ad) readyAd = null
                listener?.onAdClosed()
            },
            onRewardEarned = null
        )

        val sessionId = UUID.randomUUID().toString()
        // The intent carries only the id, and the full-screen activity finds the session in this
        // map.
        RenderSession.sessions[sessionId] = session
        val intent = Intent(activity, EvmetoFullscreenAdActivity::class.java).apply {
            putExtra("session_id", sessionId)
        }
        try {
            activity.startActivity(intent)
        } catch (t: Throwable) {
            "EvmetoPlacementAd: could not start the ad activity: ${t.message}"
            // The registry entry is removed so the session is not left behind after a failed
            // start.
            SessionCleaner.cancelSession(sessionId)
            if (shownAd === ad) shownAd = null
            if (readyAd === ad) readyAd = null
            ad.renderer.destroy()
            listener?.onAdClosed()
            return
        }
        // If the full-screen activity has not picked up the session after 5 s, treat it like
        // a failed start: clean up and report onAdClosed.
        val started = RenderSession.sessions[sessionId]
        // A session already gone from the map gets no timeout.
        if (started != null) {
            val timeout = StartTimeoutTask(started, sessionId) {
                if (shownAd === ad) shownAd = null
                if (readyAd === ad) readyAd = null
                ad.renderer.destroy()
                listener?.onAdClosed()
            }
            started.pendingTimeout = timeout
            // Posted on the main handler; fires after 5000 ms unless the session cancels it first.
            RenderSession.mainHandler.postDelayed(timeout, 5_000L)
        }
    }

    /** Releases an attached inline host and tears down any un-shown ready ad (call from `onDestroy`). */
    fun destroy() {
        // A bumped generation makes a pending onLoaded destroy its ad and a pending onFailed stay
        // silent.
        loadGeneration++ // invalidate any in-flight load callback
        inlineHost?.release()
        inlineHost = null
        // An ad already on screen is not destroyed here.
        val old = readyAd?.takeIf { it !== shownAd }
        readyAd = null
        shownAd = null
        old?.renderer?.destroy()
        // Cleared last, so no listener callback can follow destroy().
        listener = null
    }
}
