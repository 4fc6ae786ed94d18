package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

/**
 * Specialized AnimatorListenerAdapter for hide animations.
 */
internal class HideAnimationListener(
    private val ad: EvmetoBannerAd,
    private val animatorSet: AnimatorSet
) : AnimatorListenerAdapter() {
    /**
     * The identity guard leaves a newer animator set in place. The teardown below runs regardless,
     * and the delegate is told only after the views are removed.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Only clear if WE are still the current animatorSet.
        if (ad.animatorSet === animatorSet) {
            ad.animatorSet = null
        }

        // Release the banner view and remove views
        ad.bannerView?.recycle()
        ad.bannerView = null
        ad.container?.removeAllViews()
        ad.delegate?.onBannerHidden(ad)
    }
}
