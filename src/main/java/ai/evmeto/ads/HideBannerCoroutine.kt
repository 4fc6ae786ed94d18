/*
 * Hides the banner by cancelling any running animation first. If a banner view exists, its visible
 * width shrinks to zero while it fades out over 500 ms. With no view, the container is cleared and
 * the delegate is told at once. The new animator set is stored on bannerAd so that a later call
 * can cancel it, and a HideAnimationListener is attached to it.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.animation.AccelerateInterpolator

internal class HideBannerCoroutine(
    private val bannerAd: EvmetoBannerAd
) {
    fun run() {
        bannerAd.animatorSet?.cancel()
        bannerAd.animatorSet = null

        val view = bannerAd.bannerView
        if (view == null) {
            bannerAd.container?.removeAllViews()
            bannerAd.delegate?.onBannerHidden(bannerAd)
            return
        }

        val width = view.width
        val height = view.height

        val widthAnim = ValueAnimator.ofInt(width, 0).apply {
            duration = 500
            interpolator = AccelerateInterpolator(2f)
            addUpdateListener { updateClipBounds(view, height, it) }
        }

        val alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
            duration = 500
            interpolator = AccelerateInterpolator(2f)
        }

        val animatorSet = AnimatorSet().apply {
            playTogether(widthAnim, alphaAnim)
            addListener(HideAnimationListener(bannerAd, this))
        }

        bannerAd.animatorSet = animatorSet
        animatorSet.start()
    }

    private fun updateClipBounds(view: BannerAdView, height: Int, animator: ValueAnimator) {
        val widthValue = animator.animatedValue as Int
        // Clipping leaves the view's layout size unchanged. For example, at an animated value of
        // 150 only the left 150 px of the view are drawn, at full height.
        view.clipBounds = Rect(0, 0, widthValue, height)
    }
}
