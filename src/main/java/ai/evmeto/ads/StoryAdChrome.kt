/*
 * Draws and drives the close/skip pill over a fullscreen ad. start adds the pill and begins a
 * countdown over the max view duration on a main-looper handler. remainingMs is kept against
 * elapsedRealtime so that freeze and resume can pause and continue the countdown. When the
 * countdown ends the pill unlocks, and the chrome then auto-closes, arms a 90 s safeguard while
 * the creative draws its own close, or shows ✕. close runs at most once, firing a tracking event
 * and then onClose.
 */
package ai.evmeto.ads

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal class StoryAdChrome(
    private val rootView: ViewGroup,
    internal val minViewSeconds: Long,
    maxViewSeconds: Long,
    hasMaxViewDuration: Boolean,
    private val autoClose: Boolean,
    private val tracker: Tracking?,
    private val onClose: () -> Unit,
) {
    internal val handler = Handler(Looper.getMainLooper())
    private val density = rootView.resources.displayMetrics.density
    /**
     * Sizes are dp scaled by display density; density 2.0 gives a 60 px pill height and 24 px
     * margins.
     */
    private val closeSizePx = (30 * density).toInt()
    private val marginPx = (12 * density).toInt()
    private val paddingPx = (10 * density).toInt()

    // Without a max view duration auto close cannot apply; the min floor counts down to the ✕
    // instead.
    private val degraded = !hasMaxViewDuration
    /**
     * Example: min 5 with no max makes the effective max 5, so the pill counts "5s" down and then
     * shows ✕. With min 5 and max 30, skipEnabled is true and skipWindowSec is 25.
     */
    private val maxViewSeconds = if (hasMaxViewDuration) maxViewSeconds else minViewSeconds
    internal val maxViewMillis = this.maxViewSeconds * 1000L
    private val skipEnabled = hasMaxViewDuration && minViewSeconds < this.maxViewSeconds

    private var closeView: TextView? = null
    /**
     * Milliseconds left in the countdown; refreshCloseView treats any positive value as locked.
     */
    internal var remainingMs = maxViewMillis
    private val skipWindowSec = this.maxViewSeconds - minViewSeconds
    /**
     * 0 means no countdown is running, and pauseCountdown only subtracts elapsed time when it is
     * set.
     */
    internal var countdownStartedAt = 0L
    private var countdownTick: Runnable? = null
    internal var closable = false
    internal var useCustomClose = false
    /**
     * closed makes close, freeze and resume no-ops after closing; frozen keeps freeze and resume
     * paired.
     */
    private var closed = false
    private var frozen = false
    // Safeguard: while the creative holds the close, the close pill is forced visible after 90 s.
    internal var safeguardArmed = false
    internal var safeguardRemainingMs = 90_000L
    private var safeguardStartedAt = 0L
    private var safeguardRunnable: Runnable? = null

    fun start() {
        createCloseButton()
        // A positive min_view withholds close/skip at first; without one the pill is closable
        // immediately.
        closable = !(maxViewMillis > 0 && minViewSeconds > 0)
        if (maxViewMillis <= 0) {
            // No countdown: the pill is closable immediately.
            remainingMs = 0
            refreshCloseView()
            // Even without a countdown a 90 s safeguard is armed, and it later calls
            // showCloseView.
            armSafeguard()
            return
        }
        refreshCloseView()
        startCountdown(maxViewMillis)
    }

    private fun startCountdown(millis: Long) {
        pauseCountdown()
        // A zero or negative remainder finishes at once instead of posting a tick.
        if (millis <= 0) {
            onCountdownFinished()
            return
        }
        // Elapsed time is measured against elapsedRealtime when the countdown pauses.
        remainingMs = millis
        countdownStartedAt = SystemClock.elapsedRealtime()
        val tick = StoryCountdownTicker(this)
        handler.postDelayed(tick, 1_000L)
        countdownTick = tick
    }

    internal fun pauseCountdown() {
        if (countdownStartedAt > 0) {
            // Example: with 30 000 ms left and a pause 4 200 ms after start, 25 800 ms remain; the
            // result never drops below 0.
            remainingMs = (remainingMs - (SystemClock.elapsedRealtime() - countdownStartedAt))
                .coerceAtLeast(0L)
        }
        countdownTick?.let { handler.removeCallbacks(it) }
        countdownTick = null
        countdownStartedAt = 0L
    }

    internal fun onCountdownFinished() {
        remainingMs = 0
        pauseCountdown()
        // Unlocking happens here only once. If the creative holds the close, our pill stays hidden
        // and the safeguard runs instead.
        if (!closable) {
            // Countdown ran out => close/skip unlocked.
            closable = true
            if (useCustomClose) {
                armSafeguard()
            } else {
                showCloseView()
            }
        }
        if (autoClose && !degraded) {
            // Degraded chrome never auto-closes.
            close("auto(creative finished)")
        } else if (useCustomClose) {
            armSafeguard()
        } else {
            // The ✕ awaits a tap.
            showCloseView()
        }
    }

    /**
     * Continues from safeguardRemainingMs rather than restarting; armSafeguard is the path that
     * resets it to 90 s.
     */
    internal fun startSafeguard() {
        pauseSafeguard()
        if (safeguardRemainingMs <= 0) {
            // Safeguard time already used up: show the close pill right away.
            safeguardArmed = false
            closable = true
            remainingMs = 0
            showCloseView()
            return
        }
        safeguardStartedAt = SystemClock.elapsedRealtime()
        val runnable = Runnable {
            safeguardArmed = false
            closable = true
            remainingMs = 0
            showCloseView()
        }
        handler.postDelayed(runnable, safeguardRemainingMs)
        safeguardRunnable = runnable
    }

    internal fun pauseSafeguard() {
        if (safeguardStartedAt > 0) {
            // This can go negative; startSafeguard treats any value at or below zero as expired.
            safeguardRemainingMs -= SystemClock.elapsedRealtime() - safeguardStartedAt
        }
        safeguardRunnable?.let { handler.removeCallbacks(it) }
        safeguardRunnable = null
        safeguardStartedAt = 0L
    }

    private fun armSafeguard() {
        safeguardArmed = true
        safeguardRemainingMs = 90_000L
        startSafeguard()
    }

    /**
     * Turning custom close off cancels any safeguard and shows our pill right away.
     */
    fun setCustomClose(enabled: Boolean) {
        useCustomClose = enabled
        if (enabled) {
            // The creative draws its own close: hide ours and, once closable, arm the safeguard.
            closeView?.visibility = View.GONE
            if (closable) armSafeguard()
        } else {
            safeguardArmed = false
            pauseSafeguard()
            showCloseView()
        }
    }

    fun freeze() {
        // Repeated freezes are ignored, so elapsed time is subtracted only once.
        if (closed || frozen) return
        frozen = true
        pauseCountdown()
        pauseSafeguard()
    }

    fun resume() {
        if (closed || !frozen) return
        frozen = false
        val left = remainingMs
        // The countdown continues from the time left at freeze; an armed safeguard continues in
        // the same way.
        if (left > 0) startCountdown(left)
        if (safeguardArmed) startSafeguard()
    }

    private fun createCloseButton() {
        val size = closeSizePx
        val button = TextView(rootView.context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            includeFontPadding = false
            minWidth = size
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = size / 2f
                setColor(Color.parseColor("#4D5A5A5A"))
            }
            setOnClickListener {
                // Taps while locked do nothing; a tap with time still left reports a skip,
                // otherwise a close.
                if (closable) close(if (remainingMs > 0) "skip" else "close")
            }
        }
        rootView.addView(
            button,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = marginPx
                topMargin = marginPx
            },
        )
        // Pushes the pill below the system bars or display cutout, whichever inset is larger, plus
        // the base margin. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(button) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            (view.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.topMargin = maxOf(bars.top, cutout.top) + marginPx
                params.rightMargin = maxOf(bars.right, cutout.right) + marginPx
                view.layoutParams = params
            }
            insets
        }
        closeView = button
    }

    internal fun refreshCloseView() {
        val button = closeView ?: return
        val locked = remainingMs > 0
        val padding = if (locked) paddingPx else 0
        button.setPadding(padding, 0, padding, 0)
        button.textSize = if (locked) 13f else 12f
        button.text = when {
            !locked -> "✕"
            // Without a skip window only the seconds left are shown, rounded up: 4 200 ms reads
            // "5s".
            !skipEnabled -> "${(remainingMs + 999) / 1000}s"
            closable -> "skip"
            else -> {
                // Time left until skip unlocks.
                val untilSkip = (remainingMs - skipWindowSec * 1000).coerceAtLeast(0L)
                "skip in ${(untilSkip + 999) / 1000}s"
            }
        }
        // Clicks are also disabled at the view level while the pill is not closable.
        button.isClickable = closable
    }

    internal fun showCloseView() {
        closeView?.visibility = View.VISIBLE
        closeView?.alpha = 1f
        refreshCloseView()
    }

    internal fun close(reason: String) {
        // The closed guard makes the tracking event and onClose fire at most once, even if several
        // paths call close.
        if (closed) return
        closed = true
        pauseCountdown()
        pauseSafeguard()
        safeguardArmed = false
        // Only the exact reason "skip" is tracked as ad_skip; auto-close counts as ad_closed.
        tracker?.fireEventWithViewTime(if (reason == "skip") "ad_skip" else "ad_closed")
        onClose()
    }
}
