package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.Internal.host.SessionObserver
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Hosts a single story ad: mounts its renderer into a container, reveals it on
 * its first frame, follows background/standby state and tears it down on close.
 */
internal class StoryAdHost(
    private val renderer: AdCreative,
    private val renderContext: RenderContext,
    private val minViewDuration: Long,
    private val maxViewDuration: Long,
    private val hasImplicitStoryContentEnd: Boolean,
    private val autoClose: Boolean,
    private val onClosed: () -> Unit,
) {

    // ── Own state ─────────────────────────────────────────────────────────────

    private var adContainer: BlankableOverlay? = null
    private var adChrome: StoryAdChrome? = null
    private var useCustomClose = false
    private var rendererListening = false

    /** True once [wake] has run; gates playback sync and the close paths. */
    private var shown = false

    /** True once the ad has been revealed (first frame or timeout). */
    private var revealed = false

    /** True once the ad has been torn down; idempotent guard for close paths. */
    private var closed = false

    /** Set when the creative asks to close or fails before [wake]; the ad is then closed at wake without being revealed. */
    private var closeRequested = false

    private var firstFrameTimeout: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var viewabilityGate: ViewabilityGate? = null

    /** Starts viewability tracking on the container; fires the impression once satisfied. */
    private fun startViewabilityTracking() {
        val container = adContainer ?: return
        viewabilityGate?.stopTracking()
        viewabilityGate = ViewabilityTracker.observe(
            view = container,
            shouldReset = { paused || standby || closed },
            onSatisfied = { renderContext.tracking?.fireImpression() },
        )
    }

    // ── Lifecycle owner references ────────────────────────────────────────────

    internal var paused = false
    private var standby = false

    private var lifecycleOwner: LifecycleOwner? = null
    private var lifecycleObserver: SessionObserver? = null
    internal var hostActivity: Activity? = null
    private var activityCallbacks: ActivityLifecycleHandler? = null

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Phase 1 — inflate the ad view and load it into [container] blanked.
     * Idempotent.
     */
    fun prepare(container: ViewGroup) {
        val rend = renderer
        // adContainer is set only at the end of a successful prepare, so a repeat call, or a call
        // after teardown, returns here without loading the renderer again.
        if (adContainer != null || closed) return
        rend.useTransparentBackground()

        val type = rend.creativeType
        val context = container.context
        // CUSTOM, H5 and H5_ZIP creatives pass true to the overlay. Every other creative type
        // passes false.
        val customOrH5 = type == CreativeType.CUSTOM || type == CreativeType.H5 || type == CreativeType.H5_ZIP

        val bc = BlankableOverlay(context, customOrH5).apply {
            // The overlay starts blanked so nothing is visible until reveal() clears it.
            setBlanked(true)
            addView(rend.createView(container.context), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        // A FrameLayout parent gets centred match-parent params. Any other parent gets plain
        // match-parent params.
        val lp = when (container) {
            is FrameLayout -> FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ).apply { gravity = Gravity.CENTER }
            else -> ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        container.addView(bc, lp)
        adContainer = bc

        // Bind the renderer's callbacks once, before it is woken, so a close,
        // mute change or failure reported early still reaches this host.
        // Once the chrome exists, a creative close goes through it.
        if (!rendererListening) {
            // A close routes three ways. With chrome, it goes through the chrome. Once shown
            // without chrome, teardown runs here. Before wake, it is only recorded.
            rend.bindRequest(renderContext.copy(
                onClose = {
                    val chrome = adChrome
                    if (chrome != null) {
                        chrome.close("creative")
                    } else if (shown) {
                        if (!closed) {
                            teardown()
                            onClosed()
                        }
                    } else {
                        // Not shown yet: remember the close; wake() acts on it
                        // without revealing the ad.
                        closeRequested = true
                    }
                },
                onUseCustomClose = { hide ->
                    useCustomClose = hide
                    adChrome?.setCustomClose(hide)
                },
                onAdFailed = { discardFailedCreative() },
            ))
            // Marks the callbacks as bound so they are never bound twice.
            rendererListening = true
        }

        // Follow the container's lifecycle owner so backgrounding pauses the ad.
        val owner = container.findViewTreeLifecycleOwner()
        if (owner == null) {
            // Fallback: no owner in the view tree. Follow the host Activity
            // instead so the ad still respects background.
            var ctx: Context? = container.context
            // Unwraps ContextWrapper layers until an Activity is found. A context that is neither
            // an Activity nor a wrapper ends the loop with null, and then no callbacks are
            // registered.
            while (ctx != null && ctx !is Activity) {
                ctx = (ctx as? ContextWrapper)?.baseContext
            }
            val activity = ctx as? Activity
            if (activity != null) {
                hostActivity = activity
                val cb = ActivityLifecycleHandler(this)
                activityCallbacks = cb
                // Callbacks registered on the application are removed again in teardown().
                activity.application.registerActivityLifecycleCallbacks(cb)
            }
        } else {
            val obs = SessionObserver(this)
            lifecycleOwner = owner
            lifecycleObserver = obs
            owner.lifecycle.addObserver(obs)
        }
    }

    /**
     * Phase 2 — shows the creative and reveals it on its first frame, or after
     * 250 ms at the latest. Idempotent.
     */
    fun wake() {
        val rend = renderer
        if (adContainer == null || shown || closed) return
        // Set before the close check, so a second wake() returns early even on the deferred-close
        // path.
        shown = true
        if (closeRequested) {
            // Close was asked for before the ad was shown: close it on the
            // next loop pass without revealing it.
            mainHandler.post {
                // destroy() may run before the posted close does. The check keeps teardown and
                // onClosed from running twice.
                if (closed) return@post
                teardown()
                onClosed()
            }
            return
        }
        rend.show()
        // Playback always starts muted. Later mute state comes from the mute button.
        rend.setMuted(true)
        startViewabilityTracking()

        val reveal = Runnable { reveal() }
        firstFrameTimeout = reveal
        // There are two reveal triggers, this 250 ms timeout and whenReady. The first one wins,
        // and the revealed flag turns the second into a no-op.
        mainHandler.postDelayed(reveal, 250)

        rend.whenReady {
            reveal()
        }
    }

    /**
     * Reveal the ad: clear the blanket, start the chrome, and apply the current
     * mute and freeze state.
     */
    private fun reveal() {
        if (revealed || closed) return
        revealed = true
        // The pending timeout is cancelled when the first frame arrives first.
        firstFrameTimeout?.let { mainHandler.removeCallbacks(it) }
        firstFrameTimeout = null

        val container = adContainer ?: return
        container.setBlanked(false)

        // Report the load together with its tracking macros, if any.
        renderContext.tracking?.let { tracking ->
            tracking.loadedMacros?.let {
                tracking.fireEvent("ad_loaded", it, true)
            }
        }
        val chrome = StoryAdChrome(container, minViewDuration, maxViewDuration, hasImplicitStoryContentEnd, autoClose, renderContext.tracking) {
            if (!closed) {
                teardown()
                onClosed()
            }
        }
        chrome.start()
        // These apply the custom-close, pause or standby state that was recorded before the chrome
        // existed.
        if (useCustomClose) chrome.setCustomClose(true)
        if (paused || standby) chrome.freeze()
        adChrome = chrome

        attachMuteButton(container)
    }

    /**
     * The creative failed to render. Once shown, the ad is closed at once;
     * before that, the close is deferred to [wake].
     */
    internal fun discardFailedCreative() {
        if (shown) {
            if (closed) return
            teardown()
            onClosed()
            return
        }
        closeRequested = true
    }

    /** Applies the current play/pause/freeze state to the renderer and chrome. */
    internal fun syncPlayback() {
        if (!shown || closed) return
        // Pause or standby wins. Playback resumes only when neither is set.
        if (paused || standby) {
            renderer.pause()
            adChrome?.freeze()
        } else {
            renderer.show()
            adChrome?.resume()
        }
    }

    /**
     * Standby: pauses the ad and freezes the chrome. Idempotent.
     */
    fun standby() {
        if (closed || standby) return
        standby = true
        syncPlayback()
    }

    /**
     * Wake from standby: resumes playback and the chrome. Idempotent.
     */
    fun resume() {
        if (closed || !standby) return
        standby = false
        syncPlayback()
    }

    private fun onMuteClick(rend: AudioRenderer, btn: MuteButton, v: View) {
        // Toggles against the renderer's current mute state, not the button's.
        val isMuted = !rend.muted
        rend.setMuted(isMuted)
        btn.setMuted(isMuted)
    }

    private fun attachMuteButton(container: ViewGroup) {
        val audio = (renderer as? AudioRenderer) ?: return
        val dp = container.resources.displayMetrics.density
        // The button is 30 dp with a 12 dp margin. For example, at density 2.75 that is 82 px and
        // 33 px.
        val d = (30 * dp).toInt()
        val margin = (12 * dp).toInt()

        val btn = MuteButton(container.context).apply {
            setMuted(audio.muted)
            setOnClickListener { onMuteClick(audio, this, it) }
        }
        container.addView(btn, FrameLayout.LayoutParams(d, d).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = margin
            topMargin = margin
        })

        // Inset the button below/right of the status bar and display cut-out.
        ViewCompat.setOnApplyWindowInsetsListener(btn) { view, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return@setOnApplyWindowInsetsListener windowInsets
            // Uses the larger of the system-bar and cut-out insets, then adds the margin. For
            // example, bars.top 66, cutout.top 80 and a 33 px margin give 113.
            lp.topMargin = maxOf(bars.top, cutout.top) + margin
            lp.leftMargin = maxOf(bars.left, cutout.left) + margin
            view.layoutParams = lp
            // The insets are returned unconsumed, so other views still receive them.
            windowInsets
        }
    }

    fun destroy() {
        if (closed) return
        teardown()
    }

    private fun teardown() {
        // closed is set first, so every guard that checks it returns early from here on.
        closed = true
        viewabilityGate?.stopTracking()
        viewabilityGate = null
        firstFrameTimeout?.let { mainHandler.removeCallbacks(it) }
        firstFrameTimeout = null
        adChrome?.let { chrome ->
            chrome.pauseCountdown()
            chrome.pauseSafeguard()
            chrome.safeguardArmed = false
        }
        adChrome = null
        renderer.onDetached()
        // Reads shown before it is cleared below. A renderer that was never shown is not paused.
        if (shown) renderer.pause()
        shown = false

        val owner = lifecycleOwner
        val observer = lifecycleObserver
        lifecycleOwner = null
        lifecycleObserver = null
        if (owner != null && observer != null) {
            // Failures while unregistering are swallowed so teardown still removes the view and
            // destroys the renderer.
            try {
                owner.lifecycle.removeObserver(observer)
            } catch (_: Exception) {
            }
        }
        val activity = hostActivity
        val activityCallbacks = activityCallbacks
        hostActivity = null
        this.activityCallbacks = null
        if (activity != null && activityCallbacks != null) {
            try {
                activity.application.unregisterActivityLifecycleCallbacks(activityCallbacks)
            } catch (_: Exception) {
            }
        }

        // Detaches the overlay from whichever parent holds it.
        adContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        adContainer = null
        renderer.destroy()
    }
}
