package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd
import ai.evmeto.android.sdk.EvmetoPlayerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class BannerVisibilityLoop(
    private val playerAdapter: EvmetoPlayerAdapter,
    private val bannerAd: EvmetoBannerAd,
) {
    // Polls the player every 500 ms: while paused, shows a random entry whose playback
    // window covers the current position; hides the banner once playback resumes.
    suspend fun run(scope: CoroutineScope) {
        // Holds the paused flag from the previous tick; it starts false.
        var wasPaused = false
        while (scope.isActive) {
            delay(500)
            val playing = playerAdapter.isPlaying
            val paused = !playing

            // Fires on each switch into pause, and on the first poll if playback is already
            // paused.
            if (paused && !wasPaused) {
                bannerAd.logBannerClick("player_paused", "banner_ad", clickType = "others")
            }

            if (paused && !bannerAd.shown) {
                val pos = playerAdapter.currentPositionMs
                val eligible = bannerAd.adEntries.filter { entry ->
                    val windows = bannerAd.parseWindows(entry.adm.playback_positions)
                    if (windows.isEmpty()) {
                        false
                    } else {
                        // Windows are half-open: a position equal to the end value does not match.
                        windows.any { pos >= it.first && pos < it.second }
                    }
                }
                // If nothing matches, shown stays false and the next tick tries again at the new
                // position.
                if (eligible.isNotEmpty()) {
                    val chosen = eligible.random()
                    bannerAd.currentEntry = chosen
                    bannerAd.shown = true
                    bannerAd.showBanner(chosen)
                }
            } else if (playing && bannerAd.shown) {
                bannerAd.shown = false
                bannerAd.currentEntry = null
                bannerAd.onHideTriggered()
            }

            wasPaused = paused
        }
    }
}
