/*
 * Hosts a paused-player banner ad inside a container view supplied by the InlineAdHost base class.
 * addCreativeView puts an empty full-size FrameLayout into the container and launches PauseAdLoop
 * on a main-thread scope. That loop drives showBanner and dismiss as the player pauses and plays.
 * showBanner places the creative's view at a fixed dp size at the top or bottom, with an optional
 * mute button. The shown flag, the visibility watch and the coroutine job are shared state that is
 * reset by dismiss, onDestroyCreative and release.
 */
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
 * Shows a fixed-size banner over the player while it is paused, until playback resumes
 * ([PauseAdLoop]).
 */
internal class PauseAdHost(
    renderer: AdCreative,
    renderContext: RenderContext,
    val player: EvmetoPlayerAdapter,
    private val position: String?,
    private val offset: Int,
    private val onShown: (() -> Unit)?,
    private val onReleased: (() -> Unit)?,
) : InlineAdHost(renderer, renderContext) {

    /**
     * Created in addCreativeView; showBanner does nothing until it exists.
     */
    private var layout: FrameLayout? = null
    private var muteBtn: MuteButton? = null
    /**
     * Replaced with a fresh scope in release, so the host can launch a loop again after being
     * released.
     */
    private var adScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var adJob: Job? = null
    /**
     * Gates the pause and resume forwarding, so a hidden banner's renderer is not restarted.
     */
    private var shown = false

    override fun onRenderFailed() {
        Log.d("EvmetoPauseAdHost: creative failed to render \u2014 hiding card")
        release()
    }

    /**
     * Only the empty holder layout is added here; the creative's view is attached later, by
     * showBanner.
     */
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

        // Cancels any earlier loop so that only one PauseAdLoop drives this host at a time.
        adJob?.cancel()
        // PauseAdLoop shows the banner while the player stays paused and dismisses it once it plays.
        adJob = adScope.launch {
            PauseAdLoop(this@PauseAdHost).run(this)
        }
    }

    override fun onPause() {
        if (shown) renderer.pause()
    }

    override fun onResume() {
        if (shown) renderer.show()
    }

    /**
     * Fires ad_closed, stops and pauses the renderer without destroying it, and clears the
     * container and view references.
     */
    override fun onDestroyCreative() {
        adJob?.cancel(); adJob = null
        visibilityWatch?.stopTracking(); visibilityWatch = null
        shown = false
        layout = null
        muteBtn = null
        renderContext.tracking?.fireEventWithViewTime("ad_closed")
        visibilityWatch?.stopTracking(); visibilityWatch = null
        renderer.stop()
        renderer.pause()
        container?.removeAllViews()
        container = null
        adView = null
    }

    fun showBanner() {
        val l = layout ?: return
        val v = adView ?: return
        shown = true

        val density = l.resources.displayMetrics.density
        val isTop = position?.lowercase() == "top"

        // At a density of 2, the banner is 520x180 px.
        val width = (BANNER_WIDTH_DP * density).toInt()
        val height = (BANNER_HEIGHT_DP * density).toInt()
        val params = FrameLayout.LayoutParams(width, height).apply {
            gravity = (if (isTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.START
        }
        val offsetPx = (offset * density).toInt()
        // For example, an offset of 10 at a density of 2 gives 20 px, set as topMargin = 20 for
        // the top position and as bottomMargin = -20 otherwise.
        if (isTop) params.topMargin = offsetPx else params.bottomMargin = -offsetPx

        (v.parent as? ViewGroup)?.removeView(v)
        l.addView(v, params)

        // Added after the banner, so the FrameLayout draws the button on top of it.
        addMuteButton(l, params, isTop, density)

        onShown?.invoke()
        renderer.show()
        startVisibilityWatch()
        Log.d("EvmetoPauseAdHost: banner shown")
    }

    private fun addMuteButton(layout: FrameLayout, banner: FrameLayout.LayoutParams, isTop: Boolean, density: Float) {
        // Only renderers that implement AudioRenderer get a mute button.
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
            gravity = banner.gravity
            leftMargin = banner.leftMargin + edge
            if (isTop) topMargin = banner.topMargin + edge
            else bottomMargin = bannerHeight - btnSize - edge + banner.bottomMargin
        }
        layout.addView(btn, params)
        muteBtn = btn
    }

    /**
     * Unlike detach, this destroys the renderer and calls onReleased, but it keeps the holder
     * layout and leaves the loop job running.
     */
    fun dismiss() {
        shown = false
        visibilityWatch?.stopTracking(); visibilityWatch = null
        renderContext.tracking?.fireEventWithViewTime("ad_closed")
        renderer.stop()
        renderer.pause()
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        muteBtn?.let { (it.parent as? ViewGroup)?.removeView(it) }
        muteBtn = null
        onReleased?.invoke()
        renderer.destroy()
        Log.d("EvmetoPauseAdHost: banner hidden, renderer released")
    }

    /**
     * Cancelling the whole scope also stops any coroutines launched in it other than adJob.
     */
    override fun release() {
        adJob?.cancel(); adJob = null
        visibilityWatch?.stopTracking(); visibilityWatch = null
        shown = false
        adScope.cancel()
        adScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        super.release()
    }

    /** EvmetoPauseAd's calls: [detach] hides the banner and keeps the creative, [destroy] releases both. */
    fun detach() = onDestroyCreative()
    fun destroy() = release()

    /**
     * Without a lifecycle owner on the view tree, an attach-state listener is registered so the
     * host still hears when the container leaves the window.
     */
    override fun bindLifecycle(container: ViewGroup) {
        super.bindLifecycle(container)
        if (container.findViewTreeLifecycleOwner() == null) {
            container.addOnAttachStateChangeListener(ViewDetachListener(this))
        }
    }

    /**
     * Sizes are in dp and converted to pixels with the display density.
     */
    companion object {
        private const val BANNER_WIDTH_DP = 260f
        private const val BANNER_HEIGHT_DP = 90f
        private const val MUTE_BUTTON_DP = 24f
        private const val MUTE_MARGIN_DP = 6f
    }
}


/** The creative leaving the banner, before it is paused. */
private fun AdCreative.stop() = onDetached()
