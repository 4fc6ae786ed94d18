/*
 * Drives a banner ad from player state by sampling the player in a loop that runs while the given
 * scope is active. Each tick compares the playing state with the previous tick's to report a pause
 * once, then picks a random ad entry whose playback windows contain the current position. The
 * fields active and currentAd on bannerAd carry the shown state across ticks, and resuming clears
 * both before the banner is hidden.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd
import ai.evmeto.android.sdk.EvmetoPlayerAdapter

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class BannerPlaybackPoller(
    private val player: EvmetoPlayerAdapter,
    private val bannerAd: EvmetoBannerAd
) {
    // Polls the player every 500 ms; shows a banner while paused inside a playback window, hides it on resume.
    suspend fun run(scope: CoroutineScope) {
        var playerWasPaused = false
        while (scope.isActive) {
            delay(500)
            val playerIsPlaying = player.isPlaying

            // The pause report fires only on the tick where playback turns from playing to paused,
            // because playerWasPaused holds the previous tick's state.
            if (!playerIsPlaying && !playerWasPaused) {
                bannerAd.reportClick("player_paused", "banner_ad", null)
            }

            // Requiring !active keeps a shown banner from being replaced on every paused tick.
            if (!playerIsPlaying && !bannerAd.active) {
                val playerTimeMs = player.currentPositionMs
                val eligibleAds = bannerAd.adEntries.filter { entry ->
                    val playbackPositions = bannerAd.parseWindows(entry.adMarkup.playback_positions)
                    // Windows are half-open, so the window (1000, 5000) matches at 1000 ms but not
                    // at 5000 ms.
                    playbackPositions.any { (start, end) ->
                        playerTimeMs >= start && playerTimeMs < end
                    }
                }

                // With no matching entry nothing is shown, and since active stays false the check
                // repeats on the next tick.
                if (eligibleAds.isNotEmpty()) {
                    val chosen = eligibleAds.random(Random.Default)
                    bannerAd.currentAd = chosen
                    bannerAd.active = true
                    bannerAd.showBanner(chosen)
                }
            } else if (playerIsPlaying && bannerAd.active) {
                bannerAd.active = false
                bannerAd.currentAd = null
                bannerAd.onHideTriggered()
            }

            playerWasPaused = !playerIsPlaying
        }
    }
}
