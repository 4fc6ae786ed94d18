package ai.evmeto.ads

import android.view.View

/** Default for [observe]'s `blocked`: nothing blocks the view. */
fun isBlocked(): Boolean = false

/** Starts viewability-gated impressions on views: `ViewabilityTracker.observe(...)`. */
internal object ViewabilityTracker {
/** Attaches a [ViewabilityGate] to [view] and starts checking it right away. */
fun observe(
    view: View,
    requireArea: Boolean = true,
    blocked: () -> Boolean = ::isBlocked,
    onViewable: () -> Unit,
): ViewabilityGate {
    val gate = ViewabilityGate(view, requireArea, blocked, onViewable)
    if (gate.preDrawAttached) return gate
    gate.preDrawAttached = true
    // The pre-draw listener re-checks viewability on every frame.
    view.viewTreeObserver.addOnPreDrawListener(gate.preDrawListener)
    // This immediate check may already fire the impression, in which case no timer is posted.
    gate.checkViewability()
    // Not viewable yet: keep re-checking on a timer as well.
    if (!gate.impressionFired) {
        gate.handler.postDelayed(gate.periodicCheck, 200L)
    }
    return gate
}

    /**
     * The hosts' form of [observe]: [requireArea] is whether more than half the view's area
     * must be on screen; [onImpression] fires once.
     */
    fun observe(target: View, requireArea: Boolean, onImpression: () -> Unit): ViewabilityGate =
        observe(view = target, requireArea = requireArea, onViewable = onImpression)

    /** StoryAdHost's form of [observe]: [shouldReset] blocks the view while it returns true. */
    fun observe(view: View, shouldReset: () -> Boolean, onSatisfied: () -> Unit): ViewabilityGate =
        observe(view = view, blocked = shouldReset, onViewable = onSatisfied)
}
