/*
 * Lets a host story player report position, seeks, target arrival, episode end and media item
 * changes to a PlaybackTrigger. Each report runs immediately when called on the main thread and is
 * otherwise posted there as a runnable, so trigger state is touched on the main looper.
 */
package ai.evmeto.android.sdk

import ai.evmeto.device.EndedRunnable
import ai.evmeto.device.MediaItemChangedRunnable
import ai.evmeto.device.PlaybackTrigger
import ai.evmeto.device.PositionRunnable
import ai.evmeto.device.SeekRunnable
import ai.evmeto.device.TargetReachedRunnable

import android.os.Handler
import android.os.Looper

@Suppress("unused")
class EvmetoStoryPlayerBridge(commands: EvmetoStoryPlayerCommands) {
    internal val trigger = PlaybackTrigger(commands)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun reportPosition(positionMs: Long, isPlaying: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onPosition(positionMs, isPlaying)
        } else {
            mainHandler.post(PositionRunnable(this, positionMs, isPlaying))
        }
    }

    fun reportSeek(fromMs: Long, toMs: Long) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onSeek(fromMs, toMs)
        } else {
            mainHandler.post(SeekRunnable(this, fromMs, toMs))
        }
    }

    fun reportTargetReached() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.onTargetReached()
        } else {
            mainHandler.post(TargetReachedRunnable(this))
        }
    }

    fun reportEnded() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Host-ended is recorded and any pending arm is dropped even when the trigger is
            // disabled or unarmed. Disarming before the listener call means an end is handled once
            // per arming.
            trigger.hostEnded = true
            trigger.pendingArm = false
            if (!trigger.enabled || !trigger.armed) return
            trigger.armed = false
            trigger.listener?.handleEpisodeEnded()
        } else {
            mainHandler.post(EndedRunnable(this))
        }
    }

    fun reportMediaItemChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trigger.hostEnded = false
            // Acts only if the trigger is enabled and something is armed, either a target or the
            // plain flag. The arm is cancelled before the listener sees the change.
            if (!trigger.enabled || (trigger.armedTarget == null && !trigger.armed)) return
            trigger.cancelArm()
            trigger.listener?.handleMediaItemChanged()
        } else {
            mainHandler.post(MediaItemChangedRunnable(this))
        }
    }
}
