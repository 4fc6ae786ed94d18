/*
 * Displays one banner entry, then tells the banner's delegate, if one is set, that the banner was
 * shown.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

internal class BannerShownNotifier(
    private val bannerAd: EvmetoBannerAd,
    private val entry: BannerAdEntry
) {
    fun run() {
        bannerAd.displayBanner(entry)
        bannerAd.delegate?.onBannerShown(bannerAd)
    }
}
