package ai.evmeto.android.sdk

import ai.evmeto.ads.BridgePlaybackTrigger
import ai.evmeto.ads.ReportMediaItemChangedTask
import ai.evmeto.ads.EpisodeEndedTask
import ai.evmeto.ads.Logger
import ai.evmeto.ads.ReportPositionTask
import ai.evmeto.ads.ReportSeekTask
import ai.evmeto.ads.ReportTargetReachedTask

import android.os.Handler
import android.os.Looper

/**
 * Bridge that drives Evmeto story ads from a host-owned player. The host
 * reports playback events through the public methods.
 *
 * Threading: calls made on the main thread are handled inline; calls from
 * other threads are posted to the main thread.
 */
class EvmetoStoryPlayerBridge(
    commands: EvmetoStoryPlayerCommands,
) {
    /**
     * Trigger state is only touched on the main thread through the methods below.
     */
    internal val trigger = BridgePlaybackTrigger(commands)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Report the host player's current media position.
     *
     * @param positionMs Media offset reported by the host player.
     * @param isPlaying True when the host player is actively playing.
     */
    fun reportPosition(positionMs: Long, isPlaying: Boolean) {
        // Off-main calls are posted and run in order. A call made on the main thread runs inline,
        // ahead of any still-queued posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onPlaybackReport(positionMs, isPlaying)
        } else {
            mainHandler.post(ReportPositionTask(this, positionMs, isPlaying))
        }
    }

    /**
     * Report a seek from [fromMs] to [toMs].
     */
    fun reportSeek(fromMs: Long, toMs: Long) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onSeekReport(fromMs, toMs)
        } else {
            mainHandler.post(ReportSeekTask(this, fromMs, toMs))
        }
    }

    /**
     * Signal that the host has reached the target position.
     */
    fun reportTargetReached() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onTargetReached()
        } else {
            mainHandler.post(ReportTargetReachedTask(this))
        }
    }

    /**
     * Signal that the host episode has ended. If an ad is armed, the arm is
     * cleared and the trigger's listener is notified.
     */
    fun reportEnded() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // These flags are updated even when the trigger is disabled or unarmed. The listener
            // is notified only when it is enabled and armed.
            trigger.episodeEnded = true
            trigger.hostPlaying = false
            if (trigger.enabled && trigger.armed) {
                trigger.armed = false
                Logger.info("BridgePlaybackTrigger: host episode ended")
                trigger.listener?.onHostEpisodeEnded()
            }
        } else {
            // The posted task runs the same body on the main thread.
            mainHandler.post(EpisodeEndedTask(this))
        }
    }

    /**
     * Signal that the host player's media item changed. Any pending or
     * active arming is discarded and the trigger's listener is notified.
     */
    fun reportMediaItemChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Cleared on every media change, even when nothing is armed.
            trigger.episodeEnded = false
            // A pending arm counts as well as an active one.
            if (trigger.enabled && (trigger.pendingArm != null || trigger.armed)) {
                Logger.info("BridgePlaybackTrigger: media item changed \u2192 discarding arming")
                trigger.cancelArm()
                trigger.listener?.onHostMediaItemChanged()
            }
        } else {
            mainHandler.post(ReportMediaItemChangedTask(this))
        }
    }
}
