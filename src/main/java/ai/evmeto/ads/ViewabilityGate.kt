package ai.evmeto.ads

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver

/**
 * Viewability-gated impression tracking.
 *
 * The impression fires once the view has stayed viewable for one continuous
 * second. A sample is not viewable when the suppression check returns true,
 * the view is not shown, its window is not visible, its alpha multiplied up
 * the parent chain is below 0.5, or — when area is required — no more than
 * half of its area is visible on screen.
 *
 * Any non-viewable sample restarts the one-second clock from zero, so a
 * flicker never banks.
 *
 * One instance per impression; stopTracking() drops the listeners.
 */
internal class ViewabilityGate(
    private val view: View,
    /**
     * When true, more than half of the view's area must be visible on
     * screen; when false only visibility and dwell time are checked.
     */
    private val requireArea: Boolean,
    /**
     * Extra disqualification hook — true suppresses viewability.
     */
    private val suppressionCheck: () -> Boolean,
    private val onImpression: () -> Unit,
) {
    /**
     * Main looper: the delayed checks run on the UI thread, where the view is read.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private val visibleRect = Rect()
    private val dwellTimer = ViewTimer()
    @JvmField var impressionFired = false

    // Whether preDrawListener is registered on the view tree observer;
    // stopTracking() removes it.
    @JvmField var preDrawAttached = false

    // Diagnostics: the first 10 samples are logged, after that only changes
    // in viewability.
    private var sampleCount = 0
    private var lastViewable: Boolean? = null
    /**
     * Returning true never blocks a draw; the listener only samples.
     */
    val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        checkViewability(); true
    }

    private val checkRunnable = Runnable { checkViewability() }
    val periodicCheck: Runnable = ViewabilityRecheck(this)

    /**
     * Stop gating: cancels pending checks, resets the dwell clock and
     * detaches the pre-draw listener.
     */
    fun stopTracking() {
        handler.removeCallbacks(checkRunnable)
        handler.removeCallbacks(periodicCheck)
        // Zero means no viewable stretch is running, so the next viewable sample opens a fresh
        // one-second window.
        dwellTimer.startMs = 0L

        if (preDrawAttached) {
            preDrawAttached = false
            // Removal is attempted only on a live observer.
            view.viewTreeObserver?.takeIf { it.isAlive }
                ?.removeOnPreDrawListener(preDrawListener)
        }
    }

    fun checkViewability() {
        // Keeps onImpression to at most one call per instance.
        if (impressionFired) return

        // Long product so large dimensions cannot overflow Int; e.g. 1080 × 1920 = 2,073,600.
        val adViewArea = view.width.toLong() * view.height

        // Area of the view that is currently visible on screen.
        val visibleArea = if (view.getGlobalVisibleRect(visibleRect)) {
            visibleRect.width().toLong() * visibleRect.height().toLong()
        } else 0L

        val viewShown = view.isShown
        val viewWindowVisible = view.windowVisibility == View.VISIBLE

        var alphaInHierarchy = view.alpha
        var parent: ViewParent? = view.parent
        // Stops once the product reaches 0; e.g. 0.8 × 0.5 = 0.4, which fails the 0.5 threshold.
        while (parent is View && alphaInHierarchy > 0f) {
            alphaInHierarchy *= parent.alpha
            parent = parent.parent
        }

        val suppressed = suppressionCheck()

        val sample = ViewabilitySample(
            viewShown,
            viewWindowVisible,
            alphaInHierarchy,
            visibleArea,
            adViewArea,
            suppressed,
        )

        // Strictly more than half: a 500×400 view with 100,000 px visible is exactly 0.5 and
        // fails. A zero-size view fails whenever area is required.
        val areaOk = !requireArea || (adViewArea > 0 && visibleArea.toDouble() / adViewArea > 0.5)

        val viewable = !(suppressed ||
            !viewShown ||
            !viewWindowVisible ||
            alphaInHierarchy < 0.5f ||
            !areaOk)

        sampleCount++
        if (sampleCount <= 10 || lastViewable != viewable) {
            lastViewable = viewable
            "ViewabilityGate: samples=$sampleCount viewable=$viewable" +
                " requireArea=$requireArea $sample"
        }

        // Wall-clock time; a backward clock change within a stretch is clamped to 0 by
        // coerceAtLeast.
        val now = System.currentTimeMillis()
        // startMs marks the start of the current viewable stretch; 0 while not viewable.
        val duration = if (!viewable) {
            // any disqualifying frame resets the continuity clock — a half-
            // second blink is not a sustained impression.
            dwellTimer.startMs = 0L
            null
        } else {
            // The first viewable sample starts the clock, so its duration is 0.
            if (dwellTimer.startMs == 0L) dwellTimer.startMs = now
            (now - dwellTimer.startMs).coerceAtLeast(0L)
        }

        if (duration == null) {
            // Drop the pending dwell-completion check; the clock restarts on the next viewable
            // sample.
            handler.removeCallbacks(checkRunnable)
            return
        }

        if (duration >= MIN_DWELL_MS) {
            // Set before stopTracking() and the callback, so any re-entrant check returns early.
            impressionFired = true
            stopTracking()
            "ViewabilityGate: viewable for ${duration}ms → impression"
            onImpression()
        } else {
            handler.removeCallbacks(checkRunnable)
            // Wake exactly when the dwell would complete: after 400 ms viewable, a check is posted
            // 600 ms later.
            handler.postDelayed(checkRunnable, MIN_DWELL_MS - duration)
        }
    }

    private companion object {
        const val MIN_DWELL_MS = 1_000L // continuous viewable time before the impression fires
    }
}

/** The gate's dwell clock: [TimestampHolder] holding the start of the current viewable stretch. */
internal typealias ViewTimer = TimestampHolder

/** Start of the current viewable stretch in ms; 0 while the view is not viewable. */
internal var TimestampHolder.startMs: Long
    get() = timestampMs
    set(value) { timestampMs = value }
