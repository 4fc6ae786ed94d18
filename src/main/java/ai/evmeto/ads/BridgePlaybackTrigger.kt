package ai.evmeto.ads

import ai.evmeto.ads.StoryAdChain.ChainState
import ai.evmeto.android.sdk.EvmetoStoryPlayerCommands
import android.os.SystemClock
import kotlin.math.abs

/**
 * Playback trigger for the host-owned player, driven through
 * [EvmetoStoryPlayerCommands].
 *
 * <p>The trigger has no clock of its own. The host reports positions; the
 * latest report is kept as an anchor {@code (positionMs, uptime)} and the
 * current position is extrapolated from it while the host is playing.
 * Arming is handed to the host wrapper with a small lead. A report that
 * crosses the armed target fires it, unless the position moved further than
 * the elapsed wall time allows, in which case the chain is told about a seek.
 * While an ad is shown the host player is paused and locked at a frozen
 * position; reports that drift away from it snap the host back.
 */
class BridgePlaybackTrigger(
    private val commands: EvmetoStoryPlayerCommands,
) : PlaybackTrigger {

    /**
     * Typed as ArmHandle but always cast to StoryAdChain at use; a sink of another type is skipped
     * by the safe cast.
     */
    internal var sink: ArmHandle? = null
    internal var attached = false
    internal var started = false

    /** The position (ms) the chain asked to arm at; null when nothing is armed. */
    internal var armedMs: Long? = null
    /** Arm-at-end pending (fires at once when {@link episodeEnded} is already set). */
    internal var armedAtEnd = false

    /** The host episode has ended. */
    internal var episodeEnded = false

    /** Position the host player is locked at while an ad plays; null when unlocked. */
    private var lockedMs: Long? = null

    // Timeline anchor: position as of the last report, and when it was seen.
    private var anchorMs: Long = 0L
    private var anchorWallMs: Long = 0L
    internal var playing = false
    private var positioned = false

    /**
     * The current position: the anchor while locked or paused, otherwise the
     * anchor advanced by the wall time since its report (capped).
     */
    override val currentPositionMs: Long
        get() = when {
            // Before the first report the position reads 0, and armAt never fires immediately.
            !positioned -> 0L
            lockedMs != null -> anchorMs
            // Paused means no extrapolation. While playing, an anchor of 10_000 reported 700 ms
            // ago reads 10_700; after 5 s it stops at 11_500 because of the cap.
            !playing -> anchorMs
            else -> anchorMs +
                (SystemClock.uptimeMillis() - anchorWallMs).coerceIn(0L, ANCHOR_EXTRAPOLATION_CAP_MS)
        }

    override fun setSink(handle: StoryAdChain?) {
        sink = handle
    }

    override fun attach() {
        if (attached) return
        attached = true
    }

    /** Drops any pending arm and releases the lock. */
    override fun detach() {
        if (!attached) return
        attached = false
        cancelArm()
        lockedMs = null
    }

    override fun armAt(ms: Long) {
        cancelArm()
        armedMs = ms
        // The host is armed PULL_POINT_SLACK_MS early: armAt(5_000) asks for 4_920, and armAt(50)
        // clamps to 0.
        val target = (ms - PULL_POINT_SLACK_MS).coerceAtLeast(0L)
        val now = currentPositionMs
        // Without a prior report the host arm handles the target, even if it lies at 0.
        if (positioned && target <= now) {
            // Already at or past the target: fire now instead of arming the host.
            if (armedMs != null) {
                armedMs = null
                (sink as StoryAdChain?)?.takeIf { it.state == ChainState.ARMED }
                    ?.let { chain -> chain.pendingAd?.let { chain.presentAd(it) } }
            }
            return
        }
        commands.armAt(target)
    }

    override fun armAtEnd() {
        cancelArm()
        armedAtEnd = true
        if (episodeEnded) {
            // The episode already ended: the end arm fires right away.
            armedAtEnd = false
            sink?.onEpisodeEnded()
        }
    }

    override fun cancelArm() {
        // The host is told to cancel only when something was armed, so repeated calls don't reach
        // it.
        val hadArm = armedMs != null || armedAtEnd
        armedMs = null
        armedAtEnd = false
        if (hadArm) commands.cancelArm()
    }

    override fun pauseAndLock() {
        // Freeze at the current (extrapolated) position and pause the host.
        val frozen = currentPositionMs
        lockedMs = frozen
        anchorMs = frozen
        anchorWallMs = SystemClock.uptimeMillis()
        playing = false
        commands.pause()
    }

    override fun resumeAndUnlock() {
        lockedMs = null
        playing = true
        // Extrapolation restarts from now on the frozen anchor, so time spent in the ad is not
        // added to the position.
        anchorWallMs = SystemClock.uptimeMillis()
        commands.play()
    }

    /** The host reported a seek from [prevMs] to [ms]. */
    fun onSeekReport(prevMs: Long, ms: Long) {
        // Any movement means the episode hasn't reached its end.
        episodeEnded = false
        val locked = lockedMs
        if (locked != null) {
            // Locked under an ad: snap the host back to the frozen position.
            if (abs(ms - locked) > LOCK_SNAP_TOLERANCE_MS) commands.seekTo(locked)
            return
        }
        // Reached only when unlocked; while locked the anchor keeps the frozen position.
        anchorMs = ms
        anchorWallMs = SystemClock.uptimeMillis()
        positioned = true
        val armed = armedMs
        // The range excludes prevMs and includes ms. A seek from 4_000 to 9_000 crosses a target
        // of 5_000, and a backward seek gives an empty range.
        if (!attached || armed == null || armed !in (prevMs + 1)..ms) return
        // The seek jumped over the armed target.
        armedMs = null
        // The host arm is dropped because the chain handles the crossing through onSeek.
        commands.cancelArm()
        sink?.onSeek(prevMs, ms)
    }

    /** The host reported its position [ms] and whether it [isPlaying]. */
    fun onPlaybackReport(ms: Long, isPlaying: Boolean) {
        val locked = lockedMs
        if (locked != null) {
            // Locked under an ad: keep the host paused and at the frozen position.
            if (isPlaying) commands.pause()
            if (abs(ms - locked) > LOCK_SNAP_TOLERANCE_MS) commands.seekTo(locked)
            return
        }
        // The previous anchor is saved before overwriting so progress and elapsed wall time can be
        // measured.
        val prevMs = anchorMs
        val prevWall = anchorWallMs
        val wasPositioned = positioned
        val nowWall = SystemClock.uptimeMillis()
        anchorMs = ms
        anchorWallMs = nowWall
        playing = isPlaying
        positioned = true
        // Only a playing report clears the end flag; a paused report leaves it.
        if (isPlaying) episodeEnded = false
        val armed = armedMs
        if (!attached || armed == null) return
        // The first report has no earlier anchor to cross from, so it never fires.
        if (!wasPositioned || armed !in (prevMs + 1)..ms) return
        // The report crossed the armed target.
        armedMs = null
        commands.cancelArm()
        val slept = nowWall - prevWall
        val progress = ms - prevMs
        // With an anchor of 10_000, a report of 11_000 after 900 ms is 100 over and fires
        // normally. A report of 20_000 after 1_000 ms is 9_000 over and counts as a seek.
        if (progress - slept > SEEK_DETECT_TOLERANCE_MS) {
            // Moved further than the wall clock allows: treat it as a seek over the target.
            sink?.onSeek(prevMs, ms)
            return
        }
        (sink as StoryAdChain?)?.takeIf { it.state == ChainState.ARMED }
            ?.let { chain -> chain.pendingAd?.let { chain.presentAd(it) } }
    }

    /** The host wrapper reports that the armed target was reached. */
    fun onTargetReached() {
        if (!attached) return
        // Ignores a reach after the arm was cancelled or already fired from a report.
        if (armedMs == null) return
        armedMs = null
        (sink as StoryAdChain?)?.takeIf { it.state == ChainState.ARMED }
            ?.let { chain -> chain.pendingAd?.let { chain.presentAd(it) } }
    }

    // EvmetoStoryPlayerBridge's names for the fields above, read by its main-thread reports.
    internal val enabled: Boolean get() = attached
    internal var armed: Boolean
        get() = armedAtEnd
        set(value) { armedAtEnd = value }
    internal var hostPlaying: Boolean
        get() = playing
        set(value) { playing = value }
    internal val pendingArm: Long? get() = armedMs
    internal val listener: StoryAdChain? get() = sink as StoryAdChain?

    // The bridge's posted tasks (ReportPositionTask, ReportSeekTask, ReportTargetReachedTask) call
    // the three reports under these names.
    fun onMainPosition(ms: Long, isPlaying: Boolean) = onPlaybackReport(ms, isPlaying)
    fun onMainSeek(prevMs: Long, ms: Long) = onSeekReport(prevMs, ms)
    fun notifyTargetReached() = onTargetReached()

    private companion object {
        /** How far ahead of the target the host wrapper is armed. */
        const val PULL_POINT_SLACK_MS = 80L
        /** Largest extrapolation past the last reported position. */
        const val ANCHOR_EXTRAPOLATION_CAP_MS = 1_500L
        /** Drift from the locked position beyond which the host is seeked back. */
        const val LOCK_SNAP_TOLERANCE_MS = 200L
        /** Progress beyond the elapsed wall time above which a crossing counts as a seek. */
        const val SEEK_DETECT_TOLERANCE_MS = 250L
    }
}
