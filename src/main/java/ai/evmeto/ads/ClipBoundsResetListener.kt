package ai.evmeto.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Resets the banner view's clip bounds when the animation ends
 */
internal class ClipBoundsResetListener(private val view: BannerAdView) : AnimatorListenerAdapter() {
    /**
     * Null clip bounds turn clipping off, so the view draws in full once the animation
     * finishes.
     */
    override fun onAnimationEnd(animation: Animator) {
        view.clipBounds = null
    }
}
