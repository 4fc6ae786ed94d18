/*
 * Finishes a banner load: the banner becomes ready and its delegate is told only when ad entries
 * arrived; otherwise the load goes through the empty-bid path.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import java.util.Date

internal class BannerLoadSuccessAction(
    private val ad: EvmetoBannerAd
) {
    fun run() {
        // Stamped before the entry check, so it is set even when the empty-response path runs.
        ad.loadedTime = Date()
        if (ad.adEntries.isNotEmpty()) {
            ad.ready = true
            ad.delegate?.onAdLoaded(ad)
            // Start scheduling playback only if attached
            if (ad.attached) {
                ad.startPlaybackScheduling()
            }
        } else {
            ad.processBid(BidResponse.EmptyResponse)
        }
    }
}
