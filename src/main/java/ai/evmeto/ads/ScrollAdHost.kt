package ai.evmeto.ads

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Feed-listener renderer — the [InlineAdHost] overlay machinery plus a skip-after-N-seconds
 * countdown (opt-in progress overlay) and a mute toggle for audio renderers. [onFinished] fires
 * when the creative fails to render.
 */
internal class ScrollAdHost(
    renderer: AdCreative,
    renderContext: RenderContext,
    durationSeconds: Int,
    val progressEnabled: Boolean,
    private val onTick: ((Int) -> Unit)?,
    private val onFinished: (() -> Unit)?
) : InlineAdHost(
    renderer,
    // The promo card is dropped from the render context.
    if (renderContext.promoCard != null) renderContext.copy(promoCard = null) else renderContext
) {

    // Pause-aware skip timer — at least 3 seconds. [resumeNeeded] restarts the timer exactly once
    // per hidden period (see onResume/onPause).
    var secondsRemaining = durationSeconds.coerceAtLeast(3)
    /**
     * This is a var because release swaps in a new scope after cancelling the old one.
     */
    var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var timerJob: Job? = null
    var progressView: SkipCountdownView? = null
    /**
     * The visibility handlers below act only once this has been set to true.
     */
    var wasVisible = false
    /** Set by the scroll ad's first play, which starts the renderer. */
    var mounted = false
    private var resumeNeeded = false

    // ── Float wiring ──────────────────────────────────────────────────────────

    override fun addCreativeView(container: ViewGroup, creativeView: View) {
        // The container is cleared first so it holds only this host's views. Later additions draw
        // on top: creative, then countdown, then mute button.
        container.removeAllViews()
        container.addView(
            creativeView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        if (progressEnabled) {
            // The countdown starts hidden, and tick only updates it through setCountdown.
            val timer = SkipCountdownView(container.context).apply { visibility = View.GONE }
            container.addView(
                timer,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            progressView = timer
        }

        addMuteButton(container)
    }

    /**
     * The timer is cancelled first so no tick reaches the host or overlay during teardown.
     */
    override fun onDestroyCreative() {
        cancelTimer()
        progressView = null
        renderContext.tracking?.fireEventWithViewTime("ad_closed")
        // Retire the visibility watch.
        visibilityWatch?.stopTracking()
        visibilityWatch = null
        renderer.onDetached()
        renderer.pause()
        container?.removeAllViews()
        container = null
        adView = null
    }

    // ── Render failure ────────────────────────────────────────────────────────

    override fun onRenderFailed() {
        // A creative that never renders drains the timer (opening the swipe gate), releases the
        // ad and reports it finished.
        Logger.w("EvmetoScrollAdHost: creative failed to render — opening the swipe gate and releasing")
        // The timer is cancelled before zeroing, so a running loop cannot decrement again or tick
        // after the forced 0.
        cancelTimer()
        secondsRemaining = 0
        tick(0) // onTick(0) + redraw — the swipe gate's single writer
        Logger.w("EvmetoInlineAdHost: creative failed to render — releasing the ad")
        // Release runs after the host has received tick(0), and onFinished fires last.
        release()
        onFinished?.invoke()
    }

    // ── Pause-aware skip timer ────────────────────────────────────────────────

    override fun onPause() {
        // Hidden: stop the countdown and silence the creative until the timer is restarted.
        if (wasVisible) {
            // Seconds left are kept, so the restarted countdown continues from where it stopped.
            resumeNeeded = true
            cancelTimer()
            renderer.pause()
        }
    }

    override fun onResume() {
        // Restarts the timer only after a hidden period.
        if (resumeNeeded) {
            resumeNeeded = false
            renderer.show()
            // Any existing job is cancelled so that two loops never decrement the same counter.
            timerJob?.cancel()
            if (secondsRemaining > 0) {
                // Each step waits one second before counting down. From 5, the ticks are 4, 3, 2,
                // 1, 0 over 5 s, with the first one a second after restart.
                timerJob = scope.launch {
                    while (secondsRemaining > 0) {
                        delay(1_000)
                        secondsRemaining--
                        tick(secondsRemaining)
                    }
                }
            } else {
                // A drained timer — push the drained tick back into the host's gate.
                tick(0)
            }
        }
    }

    override fun release() {
        cancelTimer()
        // A fresh scope keeps the host restartable after release.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        super.release()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Mute toggle in the top-left corner, shown only for audio renderers and kept below the
     * status bar / notch via window insets.
     */
    private fun addMuteButton(group: ViewGroup) {
        // Renderers that are not AudioRenderer get no mute button.
        val audio = renderer as? AudioRenderer ?: return

        // Sizes are converted from dp to pixels. At density 2.0, the 30 dp button is 60 px and the
        // 12 dp inset is 24 px.
        val dp = group.resources.displayMetrics.density
        val size = (30 * dp).toInt()
        val inset = (12 * dp).toInt()
        val button = MuteButton(group.context).apply {
            setMuted(audio.muted)
            setOnClickListener {
                // The state is read back from the renderer on each click, so the button follows
                // the renderer rather than its own last value.
                val newMuted = !audio.muted
                audio.setMuted(newMuted)
                setMuted(newMuted)
            }
        }

        group.addView(button, FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.START
            topMargin = inset
            leftMargin = inset
        })
        // The top margin is recomputed on every insets dispatch, for example after rotation or
        // when the bars change.
        ViewCompat.setOnApplyWindowInsetsListener(button) { v, winInsets ->
            applyTopInset(inset, v, winInsets)
        }
    }

    fun cancelTimer() {
        timerJob?.cancel(); timerJob = null
    }

    // The scroll ad's and CountdownJob's names for [tick].
    fun onTimerFired(seconds: Int) = tick(seconds)
    fun onTick(seconds: Int) = tick(seconds)

    // Every countdown update goes through here: it is also the report to the host.
    private fun tick(seconds: Int) {
        onTick?.invoke(seconds)
        if (progressEnabled) progressView?.setCountdown(seconds)
        Logger.d("EvmetoScrollAdHost: tick — ${seconds}s remaining")
    }

    companion object {
        /**
         * Top inset = max(systemBars, displayCutout), so the button clears a notch even where
         * systemBars alone reports 0.
         */
        internal fun applyTopInset(
            topOffsetPx: Int,
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            (v.layoutParams as? FrameLayout.LayoutParams)?.let {
                // With bars.top 0, cut.top 80 and a 24 px offset, the margin becomes 104 px.
                it.topMargin = maxOf(bars.top, cut.top) + topOffsetPx
                // Reassigning layoutParams requests a new layout, so the margin change takes
                // effect.
                v.layoutParams = it
            }
            // The insets are returned unconsumed, so sibling views still receive them.
            return insets
        }
    }
}

/**
 * PlacementAd.attach's form of the scroll host: [ScrollAdHost] with the dwell as its countdown,
 * the swipe overlay as its progress view and the playback tick callback; [onDetached] runs when the
 * creative fails to render.
 */
internal fun InlineAdHost(
    renderer: AdCreative,
    presenter: RenderContext,
    minViewDurationSec: Int,
    progressEnabled: Boolean,
    onTick: ((Int) -> Unit)?,
    onDetached: () -> Unit,
): ScrollAdHost = ScrollAdHost(renderer, presenter, minViewDurationSec, progressEnabled, onTick, onDetached)
