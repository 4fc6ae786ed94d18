package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that shows the banner and notifies the delegate.
 */
internal fun showBannerBlock(banner: EvmetoBannerAd, payload: BannerPayload): suspend CoroutineScope.() -> Unit = {
    banner.renderBanner(payload)
    banner.delegate?.onBannerShown(banner)
}
