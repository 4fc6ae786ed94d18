package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

/**
 * Controller for one episode's ad chain, bound to the card's [android.view.ViewGroup].
 *
 * Lifecycle:
 *
 * - [activate]: attaches to the playback trigger, then resumes a held ad or schedules the next
 *   request.
 * - [standBy]: stops watching the timeline and holds the ad, leaving the host's player untouched.
 * - [destroy]: terminal.
 */
public class StoryAdChain internal constructor(
    /** The bound card's ViewGroup, handed to the slot factory for every requested ad. */
    public val playerView: ViewGroup,
    private val trigger: PlaybackTrigger,
    private val slotFactory: (ViewGroup) -> AdController,
    internal val debugLabel: String,
) : ArmHandle {

    /**
     * LOADING means a request is out, ARMED means the owned ad waits for its time or the end of
     * the episode, and PRESENTING means it is on screen. FINISHED is terminal.
     */
    internal enum class ChainState { IDLE, LOADING, ARMED, PRESENTING, FINISHED }

    private val mainHandler = Handler(Looper.getMainLooper())
    internal var state = ChainState.IDLE

    private var active = false          // attached + actively watching
    private var standingBy = false      // explicitly deactivated, holding state
    /**
     * Compared with the position at activate(): a rewind of more than 2000 ms drops the held ad.
     */
    private var pausedAtMs = 0L         // host playback position when standby began

    /**
     * True while the host's player is paused for an ad and therefore owed a resume. Set by
     * [presentAd] and when a presenting ad is resumed, cleared when playback is handed back to the
     * host.
     */
    private var hostPauseOwed = false

    /**
     * The one ad this chain owns, whether requested, armed or presenting. Results and closes from
     * any other instance are checked by identity (===) and ignored or destroyed.
     */
    internal var pendingAd: AdController? = null

    // Scheduled ad request; a new one replaces it instead of stacking a second load.
    private var pendingRequest: Runnable? = null

    /**
     * Once set, no further requests start, and closing the ad finishes the chain instead of
     * resuming the host.
     */
    private var endRollPending = false

    // Ads presented in this episode; at most 5.
    private var adsPresented = 0

    // 3 consecutive stale slots → give up on the episode's ads entirely.
    private var staleCount = 0

    // Retries after an internal load error since the last ready ad; at most 1.
    private var loadRetries = 0

    /** Holds the [ai.evmeto.android.sdk.EvmetoInsertAd] whose listener receives the chain's callbacks. */
    public var adSlotHolder: AdSlotHolder? = null

    /** Arms a ready ad, or holds it while standing by. */
    internal fun onAdReady(ad: AdController) {
        if (ad !== pendingAd) {
            // Result of a superseded or discarded request.
            log("EvmetoStoryAdChain: $debugLabel: ready result no longer wanted — discarding")
            ad.destroy()
            return
        }
        // A ready ad restores the retry budget, so every later load again gets one retry.
        loadRetries = 0
        adSlotHolder?.insertAd?.let { it.listener?.onAdLoaded(it) }
        if (!active) {
            // Standing by (not yet activated, or deactivated): hold the ad for the next activate.
            val standbyAd = ad as StoryAd
            if (!standbyAd.discarded) standbyAd.playbackSession?.standby()
            state = ChainState.ARMED
            log("EvmetoStoryAdChain: $debugLabel: ad ready while standing by — held for resume")
            return
        }
        armSlot(ad)
    }

    /**
     * Decides where the ready ad waits for its moment: the end of the episode, or an arm at its
     * playback time. Head slots and slots less than 1 s ahead are rejected as stale.
     */
    private fun armSlot(ad: AdController) {
        // -1 marks an end-roll slot and 0 a head slot. Any other value is a position on the
        // episode timeline.
        val targetMs = (ad as StoryAd).playbackTimeMs
        val positionMs = trigger.currentPositionMs

        if (targetMs == -1L) {
            endRollPending = true
            staleCount = 0
            state = ChainState.ARMED
            log("EvmetoStoryAdChain: $debugLabel: armed for END-ROLL (no further requests)")
            trigger.armAtEnd()
            return
        }
        if (targetMs == 0L) {
            rejectStaleSlot(ad, "head slot (ad_playback_time = 0) is not supported in-episode")
            return
        }
        // Target 30000 at position 29500 gives 500 ms and is rejected. A target already passed
        // gives a negative delta and is rejected the same way.
        val delta = targetMs - positionMs
        if (delta < 1000L) {
            rejectStaleSlot(
                ad,
                "target ${targetMs}ms is only ${delta}ms away (< 1000ms)",
            )
            return
        }
        // Only a usable slot breaks the stale streak.
        staleCount = 0
        state = ChainState.ARMED
        log("EvmetoStoryAdChain: $debugLabel: armed at ${targetMs}ms (now ${positionMs}ms)")
        trigger.armAt(targetMs)
    }

    private fun rejectStaleSlot(ad: AdController, reason: String) {
        ad.destroy()
        if (pendingAd === ad) pendingAd = null  // this AdController was the one requested
        staleCount++
        log("EvmetoStoryAdChain: $debugLabel: slot stale on arrival ($reason) — consecutive=$staleCount/3, no impression reported")
        // The streak resets only on an armed slot, a rewind or evict(), so three rejections in a
        // row end the episode's ads.
        if (staleCount >= 3) {
            finish("3 consecutive stale insertion points")
            return
        }
        // The next insertion point may still be usable: request the next ad.
        state = ChainState.IDLE
        requestNextAd()
    }

    internal fun onLoadFailed(error: EvmetoError) {
        pendingAd = null
        if (!active) {
            // The load is not cancelled by standBy(), so a failure can still arrive while standing
            // by. No retry here: the next activate() requests again.
            state = ChainState.IDLE
            log("EvmetoStoryAdChain: $debugLabel: load failed while standing by ($error) — retried on resume")
            return
        }
        // Internal error → one retry after 1 s; any other failure ends the chain.
        if (error is EvmetoError.InternalError && loadRetries < 1) {
            // loadRetries stays at 1 until onAdReady resets it, so a second internal error in a
            // row ends the chain.
            loadRetries++
            state = ChainState.IDLE
            log("EvmetoStoryAdChain: $debugLabel: load failed ($error) — retry $loadRetries/1")
            scheduleRequest(1_000L)
        } else {
            log("EvmetoStoryAdChain: $debugLabel: load failed ($error) — ending chain")
            // The listener hears about a failure only when it ends the chain, not for the retried
            // one.
            adSlotHolder?.insertAd?.let { it.listener?.onAdFailedToLoad(it, error) }
            finish("load failed: $error")
        }
    }

    /**
     * Presents the ready ad and pauses the host player underneath it until the ad is closed.
     */
    internal fun presentAd(ad: AdController) {
        state = ChainState.PRESENTING
        trigger.pauseAndLock()
        // Recorded so a later onAdClosed(), activate() or destroy() knows the host is still owed a
        // resume.
        hostPauseOwed = true
        // Counted on presentation, not on request: stale, skipped or failed slots don't use up the
        // 5-ad cap.
        adsPresented++
        val ready = ad as StoryAd
        if (!ready.discarded) {
            // Closing the shown ad ends its slot.
            ready.onDismissed = { onAdClosed(ad) }
            ready.playbackSession?.wake()
        }
        adSlotHolder?.insertAd?.let { it.listener?.onAdShown(it) }
        log("EvmetoStoryAdChain: $debugLabel: presenting ad #$adsPresented")
    }

    private fun onAdClosed(ad: AdController) {
        // A close from an ad that has since been replaced or dropped is ignored.
        if (pendingAd !== ad) return
        pendingAd = null
        adSlotHolder?.insertAd?.let { it.listener?.onAdClosed(it) }
        if (endRollPending) {
            // The owed pause is cleared without resuming, so the host stays paused at the end of
            // the episode.
            hostPauseOwed = false
            log("EvmetoStoryAdChain: $debugLabel: end-roll ad closed — staying paused, chain done")
            finish("end-roll ad closed")
            return
        }
        if (!active) {
            // Closed while standing by: playback is left to the host, and the next activate()
            // requests as usual.
            state = ChainState.IDLE
            log("EvmetoStoryAdChain: $debugLabel: ad closed while standing by — playback untouched (hostPauseOwed=$hostPauseOwed), no follow-up request")
            return
        }
        // The host player was paused under the ad: hand it back, then ask for the next ad.
        trigger.resumeAndUnlock()
        hostPauseOwed = false
        state = ChainState.IDLE
        log("EvmetoStoryAdChain: $debugLabel: ad closed → host resumed, requesting next")
        requestNextAd()
    }

    /** Terminal: the current episode gets no more ads. Idempotent. */
    private fun finish(reason: String) {
        if (state == ChainState.FINISHED) return
        state = ChainState.FINISHED
        // Cancels everything that could still produce a slot: the debounced request, the arm and
        // the owned ad.
        cancelPendingRequest()
        trigger.cancelArm()
        pendingAd?.destroy()
        pendingAd = null
        log("EvmetoStoryAdChain: $debugLabel: chain FINISHED ($reason)")
        adSlotHolder?.insertAd?.let { it.listener?.onChainFinished(it) }
    }

    // ──────────────────────────────────────────────────── requesting

    private fun requestNextAd() {
        // No request starts while standing by or after finishing. activate() schedules one later.
        if (!active || state == ChainState.FINISHED) return
        if (endRollPending) {
            log("EvmetoStoryAdChain: $debugLabel: end-roll pending — not requesting further ads")
            return
        }
        // Runtime hard cap on ads per episode.
        if (adsPresented >= 5) {
            log("EvmetoStoryAdChain: $debugLabel: reached the per-episode cap (5 ads) — ending chain")
            finish("per-episode ad cap")
            return
        }
        // State and pendingAd are set before load(), so even a callback made from inside load()
        // finds this ad as the owned one.
        state = ChainState.LOADING
        val ad = slotFactory(playerView)
        pendingAd = ad
        val positionMs = trigger.currentPositionMs
        log("EvmetoStoryAdChain: $debugLabel: requesting next ad at ${positionMs}ms")
        ad.load(positionMs, SlotReadyRef(this), SlotFailedRef(this))
    }

    private fun scheduleRequest(delayMs: Long) {
        cancelPendingRequest()
        val runnable = Runnable {
            // Cleared first, because a runnable that has already run must not be removed or logged
            // as cancelled later.
            pendingRequest = null
            requestNextAd()
        }
        pendingRequest = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun cancelPendingRequest() {
        pendingRequest?.let {
            mainHandler.removeCallbacks(it)
            log("EvmetoStoryAdChain: $debugLabel: pending request cancelled (debounced/superseded)")
        }
        pendingRequest = null
    }

    // ──────────────────────────────────────────────────── lifecycle

    /** Binds to the card slot and starts watching the host's player timeline. */
    override fun activate() {
        if (state == ChainState.FINISHED) {
            log("EvmetoStoryAdChain: $debugLabel: activate ignored — chain already finished (terminal)")
            ActiveStoryChainRegistry.attach(this)
            return
        }
        ActiveStoryChainRegistry.attach(this)
        // Repeated activate() calls only refresh the registry entry.
        if (active) return
        active = true
        standingBy = false
        trigger.setSink(this)
        trigger.attach()
        log("EvmetoStoryAdChain: $debugLabel: activated (state=$state)")

        val held = pendingAd
        if (held == null || !resumeHeldAd(held)) {
            // Nothing held any more: hand back any owed pause and request again shortly.
            handBackPlayback()
            // Only when no load is in flight and nothing is held. A later scheduleRequest replaces
            // this one.
            if (state == ChainState.IDLE && pendingAd == null) {
                scheduleRequest(500L)
            }
        }
    }

    /**
     * Picks up the ad held across standby. Returns false when it was dropped instead (the host
     * rewound, or the state has nothing to resume).
     */
    private fun resumeHeldAd(ad: AdController): Boolean {
        val positionMs = trigger.currentPositionMs
        val rewoundMs = pausedAtMs - positionMs
        // Left at 60000 ms and now at 10000 ms gives 50000 ms, which counts as a restart. Resuming
        // at 59000 ms (1000 ms back) keeps the held ad.
        if (rewoundMs > 2000L) {
            log("EvmetoStoryAdChain: $debugLabel: host rewound ${rewoundMs}ms (left at ${pausedAtMs}ms, now ${positionMs}ms) — the episode restarted, dropping the held ad and starting over")
            ad.destroy()
            pendingAd = null
            // Reset as for a new episode: end-roll, stale streak and retry budget start over.
            endRollPending = false
            staleCount = 0
            loadRetries = 0
            state = ChainState.IDLE
            return false
        }
        when (state) {
            // Nothing to do here: the in-flight load reports to onAdReady/onLoadFailed, which now
            // see active = true.
            ChainState.LOADING -> {
                log("EvmetoStoryAdChain: $debugLabel: resumed with a load still in flight")
            }
            ChainState.ARMED -> {
                val held = ad as StoryAd
                if (!held.discarded) held.playbackSession?.resume()
                log("EvmetoStoryAdChain: $debugLabel: re-arming the held ad after standby")
                // armSlot re-checks the target against the current position, so a slot passed
                // while standing by is rejected as stale.
                armSlot(held)
            }
            ChainState.PRESENTING -> {
                // The host may have played on while standing by, so it is paused again and the
                // pause is owed again.
                trigger.pauseAndLock()
                hostPauseOwed = true
                val held = ad as StoryAd
                if (!held.discarded) held.playbackSession?.resume()
                log("EvmetoStoryAdChain: $debugLabel: resumed the presenting ad (host re-pinned at ${positionMs}ms)")
            }
            else -> {
                log("EvmetoStoryAdChain: $debugLabel: held an ad in state $state — dropping it")
                ad.destroy()
                pendingAd = null
                state = ChainState.IDLE
                return false
            }
        }
        return true
    }

    /** Resumes the host player if it is still paused for an ad. */
    private fun handBackPlayback() {
        // The flag is cleared before resuming, so each owed pause is handed back at most once.
        if (!hostPauseOwed) return
        hostPauseOwed = false
        log("EvmetoStoryAdChain: $debugLabel: no ad covering the episode — handing playback back to the host")
        trigger.resumeAndUnlock()
    }

    /**
     * The host swapped the media item without this chain being stood by: the held or pending ad
     * and its arm belong to the old timeline, so they are discarded. Harmless when the chain is
     * already idle.
     */
    override fun onMediaSwapped() {
        if (state == ChainState.FINISHED) return
        log("EvmetoStoryAdChain: $debugLabel: host swapped the media item without setActive(false) — discarding slot. The chain stays idle until the host activates the right episode.")
        cancelPendingRequest()  // a debounced request must not fire for the swapped-in episode
        pendingAd?.destroy()
        pendingAd = null
        // The owed pause is dropped without a resume, because the player now plays another media
        // item.
        hostPauseOwed = false
        state = ChainState.IDLE
    }

    /**
     * Leaves the chain dormant: stops watching playback and holds the ad, leaving host playback
     * exactly as the host left it.
     *
     * An ad that is still LOADING keeps loading — [onAdReady] stands it by when it arrives.
     */
    override fun standBy() {
        if (!active) return
        active = false
        standingBy = true
        pausedAtMs = trigger.currentPositionMs
        // All trigger input is stopped before the held ad is stood by, so no arm or seek callback
        // reaches it while standing by.
        cancelPendingRequest()
        trigger.cancelArm()  // no arming while out of view
        trigger.detach()
        trigger.setSink(null)

        val held = pendingAd
        if (held != null && !(held as StoryAd).discarded) {
            // Keep the held ad for the next activate().
            held.playbackSession?.standby()
        }
        log("EvmetoStoryAdChain: $debugLabel: standing by at ${pausedAtMs}ms (state=$state, holdingAd=${pendingAd != null}, hostPauseOwed=$hostPauseOwed, host playback left as-is)")
    }

    /** Releases the trigger and the held ad and resets the request state. */
    internal fun evict() {
        // Unlike standBy(), the held ad is destroyed. hostPauseOwed is left as it is.
        active = false
        standingBy = false
        cancelPendingRequest()
        trigger.cancelArm()
        trigger.detach()
        trigger.setSink(null)
        pendingAd?.destroy()
        pendingAd = null
        endRollPending = false
        staleCount = 0
        loadRetries = 0
        // A finished chain is never reopened by evict().
        if (state != ChainState.FINISHED) state = ChainState.IDLE
        log("EvmetoStoryAdChain: $debugLabel: evicted (ad discarded, request state reset)")
    }

    /** Terminal. */
    override fun destroy() {
        if (standingBy && pendingAd != null) {
            log("EvmetoStoryAdChain: $debugLabel: destroyed while standing by with a live ad — the host is recycling EvmetoInsertAd instances too aggressively for cross-episode resume to work. Keep at least the adjacent episode alive (see docs/api.md).")
        }
        if (hostPauseOwed) {
            // Playback is not touched: the host owns what happens next.
            log("EvmetoStoryAdChain: $debugLabel: destroyed while the host player was paused for an ad — leaving it paused, the host owns playback from here")
        }
        // FINISHED is set after evict(), because evict() only resets a non-finished chain to IDLE.
        ActiveStoryChainRegistry.release(this)
        evict()
        state = ChainState.FINISHED
        // Every listener callback goes through adSlotHolder, so none reaches the host after
        // destroy.
        adSlotHolder = null
        log("EvmetoStoryAdChain: $debugLabel: destroyed")
    }

    // ──────────────────────────────────────────────────── trigger sink

    override fun onSeek(fromMs: Long, toMs: Long) {
        // The host is paused and locked under a presenting ad, so a seek changes nothing here.
        if (state == ChainState.PRESENTING) {
            log("EvmetoStoryAdChain: $debugLabel: seek ${fromMs}ms→${toMs}ms ignored — ad is presenting")
            return
        }
        // With no owned ad there is nothing to skip, and no request is scheduled.
        val pending = pendingAd ?: return
        // A seek during LOADING/ARMED treats the slot as already seen: no impression is reported,
        // the request restarts 500 ms later, and the skipped slot does not count toward the stale
        // streak.
        pending.destroy()
        pendingAd = null
        state = ChainState.IDLE
        log("EvmetoStoryAdChain: $debugLabel: seek ${fromMs}ms→${toMs}ms skipped the slot — treated as seen, no impression, not counted as stale; next request in 500ms")
        scheduleRequest(500L)
    }

    // EvmetoStoryPlayerBridge's names for the two trigger callbacks.
    internal fun onHostEpisodeEnded() = onEpisodeEnded()
    internal fun onHostMediaItemChanged() = onMediaSwapped()

    override fun onEpisodeEnded() {
        val ad = pendingAd
        // Only an armed end-roll is presented. An episode ending while loading, or with a regular
        // slot, presents nothing.
        if (endRollPending && state == ChainState.ARMED && ad != null) {
            log("EvmetoStoryAdChain: $debugLabel: episode ended → presenting end-roll ad")
            presentAd(ad)
        }
    }
}
