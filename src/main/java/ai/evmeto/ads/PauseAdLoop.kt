package ai.evmeto.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Loop for the "player paused → show ad → player resumed → dismiss ad" flow.
 *
 * Sequence:
 * 1. If the player is already playing → release the renderer and return without
 *    showing the ad.
 * 2. Show the banner.
 * 3. Poll `player.isPlaying` every 500 ms; on resume → `dismiss()` and exit.
 *
 * When the scope is no longer active the loop exits without dismissing.
 */
internal class PauseAdLoop(private val host: PauseAdHost) {

    /** Polling interval. */
    private val pollIntervalMs = 500L

    suspend fun run(scope: CoroutineScope) {
        // Checked before showBanner so the ad never appears while the player is playing. The
        // renderer was never shown, so it is destroyed here instead of dismissed.
        if (host.player.isPlaying) {
            "EvmetoPauseAdHost: player resumed before mount — skipping show, releasing renderer"
            host.renderer.destroy()
            return
        }

        host.showBanner()

        while (scope.isActive) {
            // The delay comes first, so dismissal happens at least one interval after the banner
            // is shown.
            delay(pollIntervalMs)
            while (host.player.isPlaying) {
                host.dismiss()
                return
            }
        }
    }
}
