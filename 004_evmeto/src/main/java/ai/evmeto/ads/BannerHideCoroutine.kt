package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that stops the banner animation, disposes the banner view
 * and notifies the delegate that the banner is hidden.
 */
fun hideBannerBlock(banner: EvmetoBannerAd): suspend CoroutineScope.() -> Unit = hide@{
    // The animation is cancelled and cleared first. The delegate is told the banner is hidden even
    // when no banner view exists.
    banner.animatorSet?.cancel()
    banner.animatorSet = null
    if (banner.bannerView == null) {
        banner.container?.removeAllViews()
        banner.delegate?.onBannerHidden(banner)
        return@hide
    }
    banner.bannerView?.cleanup()
    banner.bannerView = null
    banner.container?.removeAllViews()
    banner.delegate?.onBannerHidden(banner)
}
