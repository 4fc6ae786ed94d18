package ai.evmeto.ads

import android.os.SystemClock

/**
 * Runs once a second on chrome.handler. Each run charges the real time since countdownStartedAt,
 * so late posts don't stretch the countdown.
 */
internal class StoryCountdownTicker(private val chrome: StoryAdChrome) : Runnable {
    override fun run() {
        val now = SystemClock.elapsedRealtime()
        // For example, with remainingMs 5000 and a start 1200ms ago, the result is 3800. The value
        // is clamped so it never goes below 0.
        chrome.remainingMs = (chrome.remainingMs - (now - chrome.countdownStartedAt))
            .coerceAtLeast(0L)
        // Restarting the reference point here keeps the next run from counting the same time
        // twice.
        chrome.countdownStartedAt = now

        // min-view gate: once minViewSeconds of the ad have elapsed,
        // unlock close/skip exactly once (or arm the safeguard when a
        // custom close view is used).
        if (!chrome.closable &&
            chrome.maxViewMillis - chrome.remainingMs >= chrome.minViewSeconds * 1_000L
        ) {
            chrome.closable = true
            EvmetoLog.d("StoryAdChrome: min_view_duration reached → close/skip unlocked")
            if (chrome.useCustomClose) {
                chrome.safeguardArmed = true
                chrome.safeguardRemainingMs = 90_000L
                chrome.startSafeguard()
            } else {
                chrome.showCloseView()
            }
        }

        if (chrome.remainingMs <= 0L) {
            chrome.onCountdownFinished()
        } else {
            chrome.refreshCloseView()
            chrome.handler.postDelayed(this, 1_000L)
        }
    }
}
