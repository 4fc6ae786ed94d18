package ai.evmeto.ads

import ai.evmeto.ads.StoryAdChain.ChainState
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import kotlin.math.abs

/**
 * Media3 implementation of [PlaybackTrigger].
 *
 * Arming schedules an [ExoPlayer.createMessage] callback at the target
 * position, [ARM_OFFSET_MS] early, delivered on the main looper.
 *
 * The trigger also owns the host lock: pause, snap back on seeks while
 * locked, re-pause if the host resumes while locked, the STATE_ENDED
 * detector for end-rolls, and disarm when a seek jumps over the armed
 * position.
 */
class ExoPlayerTrigger(private val player: ExoPlayer) :
    PlaybackTrigger, Player.Listener {
    companion object {
        /**
         * How early the arming message fires before the target position.
         */
        const val ARM_OFFSET_MS: Long = 60
    }

    /**
     * Set through setCallback. While it is null, every notification is dropped.
     */
    private var callback: ArmHandle? = null
    private var attached = false

    /**
     * One-way kill switch (see [guardedCall]). Once the host player
     * proves unusable the trigger never touches it again.
     */
    private var disabled = false

    init {
        // media3 is thread-affine and STORY works with the player on the
        // main thread, so warn at construction about a mismatch.
        if (player.applicationLooper != Looper.getMainLooper()) {
            EvmetoLog.e(
                "ExoPlayerTrigger: player was created on a non-main thread " +
                    "(${player.applicationLooper}). STORY reads position and issues " +
                    "pause/resume on the main thread — media3 is thread-affine, so this " +
                    "will throw. Create the player on the main thread."
            )
        }
        if (player.repeatMode != Player.REPEAT_MODE_OFF) {
            EvmetoLog.e(
                "ExoPlayerTrigger: repeatMode=${player.repeatMode} — STATE_ENDED never " +
                    "arrives when the host loops, so an end-roll STORY ad " +
                    "(ad_playback_time = -1) will not trigger."
            )
        }
    }

    private var pendingMessage: PlayerMessage? = null
    /**
     * Non-null while a positional arm is live, whether scheduled or deferred. Seek handling and
     * onArmedPositionReached test it before acting.
     */
    private var armedAtMs: Long? = null
    /**
     * Set only while arming waits for a non-empty timeline. onTimelineChanged consumes it.
     */
    private var deferredTargetMs: Long? = null
    private var armedForEnd = false
    /**
     * Non-null while the host is locked. It drives both the seek snap-back and the re-pause guard.
     */
    private var lockedPositionMs: Long? = null

    /**
     * Run [block] against the host player. An [IllegalStateException]
     * (e.g. a released player) disables the trigger and yields [default].
     */
    private fun <T> guardedCall(default: T, block: () -> T): T {
        if (disabled) return default
        return try {
            block()
        } catch (e: IllegalStateException) {
            disabled = true
            // Clearing attached makes detach() return early, so removeListener is never tried on
            // the unusable player.
            attached = false
            EvmetoLog.e(
                "ExoPlayerTrigger: host player is no longer usable " +
                    "(${e.message}) — trigger disabled. Destroy the EvmetoInsertAd " +
                    "before releasing the ExoPlayer it was attached to."
            )
            default
        }
    }

    override val currentPositionMs: Long
        get() = guardedCall(0L) { player.currentPosition.coerceAtLeast(0L) }

    override fun attach() {
        if (attached) return
        // If addListener throws, attached stays false and the trigger is disabled.
        if (!guardedCall(false) { player.addListener(this); true }) return
        attached = true
        EvmetoLog.d("ExoPlayerTrigger: attached to host player")
    }

    override fun detach() {
        if (!attached) return
        attached = false
        cancelArm()
        // Dropping the lock means the trigger no longer holds a position to snap back to.
        lockedPositionMs = null
        guardedCall(Unit) { player.removeListener(this) }
        EvmetoLog.d("ExoPlayerTrigger: detached from host player")
    }

    override fun armAt(targetMs: Long) {
        // disarm first so no stale message survives
        cancelArm()
        // Recorded before the timeline check, so a deferred arm still counts as armed in cancelArm
        // and onMediaItemTransition.
        armedAtMs = targetMs
        // A disabled trigger reads true here, so the arm is deferred instead of fired.
        if (guardedCall(true) { player.currentTimeline.isEmpty }) {
            // Timeline still empty: arming is deferred to onTimelineChanged.
            deferredTargetMs = targetMs
            EvmetoLog.d("ExoPlayerTrigger: arm at ${targetMs}ms deferred — timeline still empty")
            return
        }
        armMessage(targetMs)
    }

    private fun armMessage(targetMs: Long) {
        // For example, target 5000 gives a message at 4940. Targets below 60ms clamp to 0.
        val messageMs = (targetMs - ARM_OFFSET_MS).coerceAtLeast(0L)
        if (messageMs <= currentPositionMs) {
            // Already within (or past) the arming offset of the target:
            // fire now instead of scheduling a message.
            EvmetoLog.d(
                "ExoPlayerTrigger: target ${targetMs}ms already passed (now ${currentPositionMs}ms) → firing now"
            )
            onArmedPositionReached(targetMs)
            return
        }
        // If building or sending throws, the trigger disables and nothing is scheduled.
        val message = guardedCall<PlayerMessage?>(null) {
            // Delivery on the main looper keeps this state on one thread. The message is deleted
            // once delivered.
            player.createMessage { _, _ -> onArmedPositionReached(targetMs) }
                .setPosition(player.currentMediaItemIndex, messageMs)
                .setLooper(Looper.getMainLooper())
                .setDeleteAfterDelivery(true)
                .send()
        } ?: return
        pendingMessage = message
        EvmetoLog.d(
            "ExoPlayerTrigger: armed at ${targetMs}ms (message target ${messageMs}ms, offset ${ARM_OFFSET_MS}ms)"
        )
    }

    override fun armAtEnd() {
        cancelArm()
        armedForEnd = true
        // A disabled trigger reads false here, so the end-roll stays armed.
        if (guardedCall(false) { player.playbackState == Player.STATE_ENDED }) {
            // Arming after the host already ended: no state transition
            // will fire again for this moment, so report it now.
            EvmetoLog.d("ExoPlayerTrigger: armAtEnd while already ENDED → firing immediately")
            if (armedForEnd) {
                armedForEnd = false
                EvmetoLog.d("ExoPlayerTrigger: host episode ended")
                callback?.onEpisodeEnded()
            }
            return
        }
        EvmetoLog.d("ExoPlayerTrigger: armed for end-roll")
    }

    override fun cancelArm() {
        // Captured before clearing, so the log line appears only when something was actually
        // armed.
        val wasArmed = armedAtMs != null || deferredTargetMs != null || armedForEnd
        armedAtMs = null
        deferredTargetMs = null
        armedForEnd = false
        pendingMessage?.let {
            try {
                checkNotNull(it.cancel())
            } catch (e: Exception) {
                // A failed cancel (e.g. already delivered) is ignored.
                EvmetoLog.d("ExoPlayerTrigger: message cancel ignored (${e.message})")
            }
        }
        pendingMessage = null
        if (wasArmed) EvmetoLog.d("ExoPlayerTrigger: disarmed")
    }

    override fun pauseAndLock() {
        // The position is captured before pausing, so later seeks snap back to exactly this point.
        lockedPositionMs = currentPositionMs
        EvmetoLog.d("ExoPlayerTrigger: pausing + locking host player at ${lockedPositionMs}ms")
        guardedCall(Unit) { player.pause() }
    }

    override fun resumeAndUnlock() {
        lockedPositionMs = null
        EvmetoLog.d("ExoPlayerTrigger: unlocking + resuming host player at ${currentPositionMs}ms")
        guardedCall(Unit) { player.play() }
    }

    // ── seek handling ──

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return

        // Locked: snap back any seek that moves away from the lock position.
        lockedPositionMs?.let { locked ->
            val drift = abs(newPosition.positionMs - locked)
            // Drift up to 50ms is accepted, so the snap-back's own seek, which lands at drift 0,
            // does not loop.
            if (drift > 50) {
                EvmetoLog.d(
                    "ExoPlayerTrigger: host seek to ${newPosition.positionMs}ms while locked → snapping back to ${locked}ms"
                )
                guardedCall(Unit) { player.seekTo(locked) }
            }
            // While locked, armed-position handling is skipped for every seek.
            return
        }

        val armed = armedAtMs ?: return
        val from = oldPosition.positionMs
        val to = newPosition.positionMs
        // For example, with armed at 5000, a seek 3000→6000 or 3000→5000 counts as jumping over
        // it. Seeks 5000→6000 and 3000→4000 return.
        if (from + 1 > armed) return       // started at or past it
        if (armed > to) return             // landed before it
        // Disarms inline rather than via cancelArm: armedForEnd is kept, and onSeek is reported
        // instead.
        armedAtMs = null
        deferredTargetMs = null
        pendingMessage?.let {
            try {
                checkNotNull(it.cancel())
            } catch (e: Exception) {
                // see cancelArm(): a failed cancel is ignored
            }
        }
        pendingMessage = null
        EvmetoLog.d("ExoPlayerTrigger: seek ${from}ms→${to}ms jumped over armed ${armed}ms")
        callback?.onSeek(from, to)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Host-resume guard: if the host plays while locked, pause it again.
        if (!isPlaying || lockedPositionMs == null) return
        EvmetoLog.d("ExoPlayerTrigger: host resumed playback while locked → pausing again")
        guardedCall(Unit) { player.pause() }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && armedForEnd) {
            // Cleared before notifying, so each armAtEnd yields at most one onEpisodeEnded.
            armedForEnd = false
            EvmetoLog.d("ExoPlayerTrigger: host episode ended")
            callback?.onEpisodeEnded()
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        val target = deferredTargetMs
        // An empty timeline keeps the deferral pending for a later change.
        if (target != null && !timeline.isEmpty) {
            deferredTargetMs = null
            EvmetoLog.d("ExoPlayerTrigger: timeline ready → arming deferred target ${target}ms")
            armMessage(target)
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A new host item invalidates any arming: discard it and tell the chain.
        if (armedAtMs != null || deferredTargetMs != null || armedForEnd) {
            EvmetoLog.d("ExoPlayerTrigger: media item changed (reason=$reason) → discarding arming")
            cancelArm()
            callback?.onMediaSwapped()
        }
    }

    // ───────────────────────── callback entry points ─────────────────────────

    internal fun onArmedPositionReached(targetMs: Long) {
        if (armedAtMs == null) {
            // Lost the race with a disarm (cancelArm can't pull an
            // already-delivered message) — presenting now would insert
            // an ad the viewer just skipped past.
            EvmetoLog.d("ExoPlayerTrigger: reached ${targetMs}ms but already disarmed — ignoring")
            return
        }
        // Cleared before presenting, so a repeat call for this arm is ignored. The delivered
        // message has already deleted itself.
        armedAtMs = null
        pendingMessage = null
        EvmetoLog.d("ExoPlayerTrigger: reached armed position ${targetMs}ms")
        val chain = callback as StoryAdChain? ?: return
        // The ad is presented only if the chain is still ARMED and holds a pendingAd. Otherwise
        // the arm is consumed without showing anything.
        if (chain.state != ChainState.ARMED) return
        chain.pendingAd?.let { chain.presentAd(it) }
    }

    override fun setSink(callback: StoryAdChain?) {
        this.callback = callback
    }
}
