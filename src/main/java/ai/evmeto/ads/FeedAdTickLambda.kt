package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoFeedAd
import kotlinx.coroutines.delay

// Counts down once per second from startSeconds to 0, reporting each tick.
internal class FeedAdTickLambda(
    private val startSeconds: Int,
    private val ad: EvmetoFeedAd
) {
    suspend fun run() {
        var remaining = startSeconds
        while (remaining >= 0) {
            ad.delegate?.onAdPlaybackTick(ad, remaining)
            if (ad.useDefaultSwipeOverlay) {
                ad.updateSwipeCountdown(remaining)
            }
            // The final 0 tick neither waits nor bumps elapsedSeconds. For startSeconds 3 it reports
            // 3, 2, 1, 0 over 3 seconds and adds 3. A negative start reports nothing.
            if (remaining > 0) {
                delay(1000)
                ad.elapsedSeconds++
            }
            remaining--
        }
    }
}
