/*
 * Counts down the activity's remaining time using real elapsed time, rescheduling itself every
 * second on the activity handler. It stops at zero and forces the close button unless a custom
 * close is in use.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import android.os.SystemClock

class CountdownRunnable(
    private val activity: EvmetoWebViewActivity,
) : Runnable {

    override fun run() {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - activity.countdownStartTime
        activity.countdownStartTime = now
        // The result is clamped, so 500 ms remaining minus 1000 ms elapsed gives 0.
        activity.countdownRemainingTime = maxOf(0L, activity.countdownRemainingTime - elapsed)

        if (activity.countdownRemainingTime <= 0L) {
            if (!activity.isUsingCustomClose) {
                activity.forceShowCloseButton()
            }
            return
        }

        activity.handler.postDelayed(this, 1000L)
    }
}
