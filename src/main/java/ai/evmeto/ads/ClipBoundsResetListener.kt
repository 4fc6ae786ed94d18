package ai.evmeto.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout

/**
 * Resets the container's clip bounds when the animation ends
 */
internal class ClipBoundsResetListener(private val container: AdSlotView) : AnimatorListenerAdapter() {
    /**
     * Null clip bounds turn clipping off, so the container draws in full once the animation
     * finishes.
     */
    override fun onAnimationEnd(animation: Animator) {
        (container as FrameLayout).clipBounds = null
    }
}
