package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import android.view.View

/**
 * Minimal [View.OnAttachStateChangeListener] that detaches the banner
 * when its View is detached from the window.
 */
internal class BannerAttachListener(private val banner: EvmetoBannerAd) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    /**
     * Only detachment is handled. Reattaching the View does not restore the banner.
     */
    override fun onViewDetachedFromWindow(v: View) { banner.detach() }
}
