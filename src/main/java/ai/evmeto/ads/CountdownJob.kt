package ai.evmeto.ads

import kotlinx.coroutines.delay

internal class CountdownJob(
    private val owner: ScrollAdHost,
) {
    // Reports the remaining seconds, then counts down once per second until zero.
    suspend fun run() {
        // Ticks once before any delay; a start at zero or below gives only this tick.
        owner.onTick(owner.secondsRemaining)
        while (owner.secondsRemaining > 0) {
            delay(1000)
            owner.secondsRemaining--
            owner.onTick(owner.secondsRemaining)
        }
    }
}
