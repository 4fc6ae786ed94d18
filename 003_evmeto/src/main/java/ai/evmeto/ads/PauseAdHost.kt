package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoPlayerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a fixed-size banner over the player while it is paused, alternating display and hidden
 * periods until playback resumes.
 */
internal class PauseAdHost(
    renderer: AdCreative,
    renderContext: RenderContext,
    private val player: EvmetoPlayerAdapter,
    private val position: String?,
    private val offset: Int,
    private val onShown: (() -> Unit)?,
    private val onReleased: (() -> Unit)?,
) : InlineAdHost(renderer, renderContext) {

    private var layout: FrameLayout? = null
    private var muteBtn: MuteButton? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. release() replaces the scope
     * because a cancelled one starts no new work.
     */
    private var adScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var adJob: Job? = null
    private var shown = false

    override fun mountCreative() {
        Log.d("EvmetoPauseAdHost: creative failed to render \u2014 hiding card")
        release()
    }

    override fun addCreativeView(
        container: ViewGroup,
        creativeView: View
    ) {
        val newLayout = FrameLayout(container.context)
        layout = newLayout
        container.removeAllViews()
        container.addView(newLayout, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Only one display cycle may run at a time.
        adJob?.cancel()
        adJob = adScope.launch {
            val isOpen = player.isAdPlaying.value || player.isControlsVisible.value
            // No banner while an ad is playing or the controls are shown.
            if (isOpen) return@launch
            showBanner()
            // Remembered so the player is only resumed or re-paused when this host paused it.
            val wasPlaying = player.isPlaying.value
            if (wasPlaying) player.pause()

            try {
                // If showBanner returned early because the layout or ad view was missing, shown is
                // false and the loop never runs.
                while (currentCoroutineContext()[Job]?.isActive == true && shown) {
                    delay(DISPLAY_DURATION_MS)
                    // Playback resumed elsewhere, or a dismissal elsewhere, ends the cycle.
                    if (player.isPlaying.value || !shown) break
                    if (wasPlaying) player.play()
                    dismiss()
                    delay(HIDDEN_DURATION_MS)
                    if (player.isPlaying.value || shown) break
                    if (wasPlaying) player.pause()
                    showBanner()
                }
            } finally {
                // Runs on cancellation too, so a shown banner is hidden when the job ends.
                if (shown) dismiss()
            }
        }
    }

    override fun onResume() {
        if (shown) renderer.pause()
    }

    override fun onPause() {
        if (shown) renderer.show()
    }

    override fun onDestroyCreative() {
        adJob?.cancel(); adJob = null
        visibilityWatch?.stopTracking(); visibilityWatch = null
        shown = false
        layout = null
        muteBtn = null
        AdEventReporter.current?.report("ad_closed")
        visibilityWatch?.stopTracking(); visibilityWatch = null
        renderer.stop()
        renderer.pause()
        container?.removeAllViews()
        container = null
        adView = null
    }

    private fun showBanner() {
        val l = layout ?: return
        val v = adView ?: return
        shown = true

        val density = l.resources.displayMetrics.density
        // Case-insensitive. Null or any value other than "top" anchors to the bottom.
        val isTop = position?.lowercase() == "top"

        val width = (BANNER_WIDTH_DP * density).toInt()
        val height = (BANNER_HEIGHT_DP * density).toInt()
        val params = FrameLayout.LayoutParams(width, height).apply {
            gravity = (if (isTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.START
        }
        val offsetPx = (offset * density).toInt()
        if (isTop) params.topMargin = offsetPx else params.bottomMargin = -offsetPx

        (v.parent as? ViewGroup)?.removeView(v)
        l.addView(v, params)

        addMuteButton(l, params, isTop, density)

        onShown?.invoke()
        renderer.show()
        startVisibilityWatch()
        Log.d("EvmetoPauseAdHost: banner shown")
    }

    private fun addMuteButton(layout: FrameLayout, banner: FrameLayout.LayoutParams, isTop: Boolean, density: Float) {
        // Only audio renderers get a mute button.
        val audio = renderer as? AudioRenderer ?: return
        val btnSize = (MUTE_BUTTON_DP * density).toInt()
        val edge = (MUTE_MARGIN_DP * density).toInt()
        val bannerHeight = (BANNER_HEIGHT_DP * density).toInt()
        val btn = MuteButton(layout.context).apply {
            setMuted(audio.muted)
            setOnClickListener {
                val newMuted = !audio.muted
                audio.setMuted(newMuted)
                setMuted(newMuted)
            }
        }
        // Place the button in the banner's top-left corner, inset by the edge margin
        val params = FrameLayout.LayoutParams(btnSize, btnSize).apply {
            // Same gravity as the banner, so the margins count from the same corner.
            gravity = banner.gravity
            leftMargin = banner.leftMargin + edge
            // Bottom case at density 2: 180 - 48 - 12 = 120 above the banner's bottom margin,
            // which leaves the button 12 px below the banner's top edge.
            if (isTop) topMargin = banner.topMargin + edge
            else bottomMargin = bannerHeight - btnSize - edge + banner.bottomMargin
        }
        layout.addView(btn, params)
        muteBtn = btn
    }

    private fun dismiss() {
        shown = false
        visibilityWatch?.stopTracking(); visibilityWatch = null
        AdEventReporter.current?.report("ad_closed")
        renderer.stop()
        renderer.pause()
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        muteBtn?.let { (it.parent as? ViewGroup)?.removeView(it) }
        muteBtn = null
        onReleased?.invoke()
        renderer.destroy()
        Log.d("EvmetoPauseAdHost: banner hidden, renderer released")
    }

    override fun release() {
        adJob?.cancel(); adJob = null
        visibilityWatch?.stopTracking(); visibilityWatch = null
        shown = false
        adScope.cancel()
        adScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        super.release()
    }

    override fun bindLifecycle(container: ViewGroup) {
        super.bindLifecycle(container)
        if (container.findViewTreeLifecycleOwner() == null) {
            // With no view-tree lifecycle owner, the detach listener provides the teardown signal.
            container.addOnAttachStateChangeListener(ViewDetachListener(this))
        }
    }

    companion object {
        private const val BANNER_WIDTH_DP = 260f
        private const val BANNER_HEIGHT_DP = 90f
        private const val MUTE_BUTTON_DP = 24f
        private const val MUTE_MARGIN_DP = 6f

        /**
         * Durations are configured in seconds.
         */
        private val DISPLAY_DURATION_MS = BuildConfig.PAUSE_DISPLAY_DURATION_SECS * 1000L
        private val HIDDEN_DURATION_MS = BuildConfig.PAUSE_HIDDEN_DURATION_SECS * 1000L
    }
}
