package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

/**
 * Specialized AnimatorListenerAdapter for banner animations.
 * Only clears the ad's animatorSet reference if this animator set
 * is still the current one.
 */
internal class BannerAnimatorListener(
    private val ad: EvmetoBannerAd,
    private val animatorSet: AnimatorSet
) : AnimatorListenerAdapter() {
    /**
     * A newer animator set may replace this one before it ends. Clearing without the identity
     * check would drop the reference to the running set.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Only clear if WE are still the current animatorSet.
        // If animatorSet was replaced, don't null it.
        if (ad.animatorSet === animatorSet) {
            ad.animatorSet = null
        }
    }
}
