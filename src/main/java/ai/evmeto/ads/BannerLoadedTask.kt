/*
 * Stamps a loaded banner's shown time. With entries, the banner becomes ready, notifies its
 * delegate and starts playback if attached; otherwise it reports NO_DATA.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd
import java.util.Date

fun onBannerLoaded(banner: EvmetoBannerAd) {
    banner.shownTime = Date()
    val entries = banner.adEntries
    if (entries.isNotEmpty()) {
        banner.isReady = true
        banner.delegate?.onAdLoaded(banner)
        if (banner.attached) banner.startPlaybackScheduling()
    } else {
        banner.reportError(NoDataError.NO_DATA)
    }
}
