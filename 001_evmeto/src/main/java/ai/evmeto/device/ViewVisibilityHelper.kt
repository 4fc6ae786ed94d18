package ai.evmeto.device

import android.view.View

/**
 * Starts viewability observation of a [View] through a [ViewabilityTracker].
 */
internal object ViewVisibilityHelper {

    /**
     * Delay between follow-up viewability polls: 200 ms.
     */
    private const val POLL_INTERVAL_MS = 200L

    /**
     * Attaches the tracker's pre-draw listener, runs a first check and,
     * unless that check already reported, schedules a follow-up poll.
     *
     * @return the tracker observing [view].
     */
    fun observeViewability(
        view: View,
        visible: Boolean = true,
        blocked: () -> Boolean = { false },
        onViewable: () -> Unit,
    ): ViewabilityTracker {
        val tracker = ViewabilityTracker(view, visible, blocked, onViewable)

        if (!tracker.started) {
	        // Setting started before the listener is attached keeps this block from running twice
	        // for the same tracker.
	        tracker.started = true
	        view.viewTreeObserver.addOnPreDrawListener(tracker.preDrawListener)
	        tracker.checkViewability()
	        // The follow-up poll is only queued when the first check has not already reported.
	        if (!tracker.reported) tracker.handler.postDelayed(tracker.pollRunnable, POLL_INTERVAL_MS)
        }
        return tracker
    }
}
