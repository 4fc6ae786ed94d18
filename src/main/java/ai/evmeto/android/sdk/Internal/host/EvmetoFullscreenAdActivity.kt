/*
 * Hosts a fullscreen ad for a render session looked up by the id in the launch intent, placing the
 * creative full-screen with a close pill, an optional mute button and an optional promo card.
 * onCreate builds the views, routes the renderer's callbacks back to this activity, then sets up
 * one of three close modes. COUNTDOWN counts the pill down and unlocks skip, and CREATIVE hides ✕
 * behind a 90-second safeguard timer. Both timers keep a start time and a remaining time, so
 * onPause can stop them and onResume restart from what is left; the countdown remainder is also
 * written back to the session. Closing grants the reward at most once, destroys the renderer and
 * reports the close reason through the session.
 */
package ai.evmeto.android.sdk.Internal.host

import ai.evmeto.ads.AdMode
import ai.evmeto.ads.AudioRenderer
import ai.evmeto.ads.BackPressCallback
import ai.evmeto.ads.CloseReason
import ai.evmeto.ads.CountdownTicker
import ai.evmeto.ads.CustomCardView
import ai.evmeto.ads.MuteButton
import ai.evmeto.ads.RenderSession
import ai.evmeto.ads.SessionCleaner
import ai.evmeto.ads.ViewabilityGate
import ai.evmeto.ads.ViewabilityTracker

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Fullscreen host that presents a session's creative with close, mute and promo controls. */
internal class EvmetoFullscreenAdActivity : AppCompatActivity() {

    /**
     * Stays empty when the intent carries no id; then no session is found and the activity
     * finishes at once.
     */
    private var sessionId: String = ""
    private var session: RenderSession? = null
    private lateinit var root: FrameLayout
    private lateinit var closeButton: TextView
    private var soundButton: MuteButton? = null
    private var creativeView: View? = null
    private var impressionGate: ViewabilityGate? = null
    private var promoCardView: CustomCardView? = null

    /**
     * Main-thread handler shared by the safeguard and countdown runnables, so removeCallbacks on
     * it cancels either one.
     */
    @JvmField internal val handler = Handler(Looper.getMainLooper())

    // SafeGuard
    private val safeGuardDuration = 90_000L
    /**
     * Milliseconds still owed on the safeguard. stopSafeGuard subtracts elapsed time so a pause
     * keeps what is left, and armSafeGuard resets it to the full 90000.
     */
    private var safeGuardRemaining = safeGuardDuration
    /**
     * Zero means the safeguard is not running; stopSafeGuard subtracts elapsed time only when this
     * is positive.
     */
    private var safeGuardStart = 0L
    private var safeGuardRunnable: Runnable? = null

    // Countdown: time left until the close button unlocks
    @JvmField internal var countdownRemainingMs = 0L
    /**
     * stopCountdown subtracts the time since this timestamp from countdownRemainingMs; zero means
     * no countdown is posted.
     */
    @JvmField internal var countdownStart = 0L
    private var countdownRunnable: Runnable? = null

    // Skip window: skip unlocks once the countdown drops to (max - min) seconds
    @JvmField internal var maxViewSeconds = 0L
    /**
     * Together with maxViewSeconds this sets the skip point: max 30 and min 5 unlock skip at 25
     * seconds remaining, that is, after 5 seconds of viewing.
     */
    @JvmField internal var minViewSeconds = 0L
    /**
     * False when min equals max; the pill then shows plain seconds instead of a skip label.
     */
    private var skipEnabled = false

    /**
     * When true, reaching the minimum duration arms the safeguard instead of showing ✕.
     */
    private var isUsingCustomClose = false
    /**
     * Gates close-button clicks and the reward grant.
     */
    @JvmField internal var minDurationElapsed = false
    /**
     * Survives stopSafeGuard, so resumeTimersIfNeeded knows to restart the safeguard after a
     * pause.
     */
    private var safeguardArmed = false
    private var rewardGranted = false
    private var renderFailed = false

    // Set once applyCloseBehavior has run; a render failure reported earlier is deferred until then
    private var closeBehaviorApplied = false
    /**
     * Set by handleRenderFailure when the failure arrives before closeBehaviorApplied; replayed at
     * the end of onCreate.
     */
    private var renderFailurePending = false

    /**
     * Pixel sizes computed from dp in onCreate; with density 2.0 they become 60, 24, 48 and 20.
     */
    private var pillHeight = 0
    private var buttonMargin = 0
    private var buttonTopMargin = 0
    private var pillSidePadding = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
        // Marking the session bound and removing its pending timeout from the session handler
        // keeps that timeout from running now that a host exists.
        val s = RenderSession.sessions[sessionId]
        if (s != null) {
            s.activityBound = true
            s.pendingTimeout?.let { RenderSession.mainHandler.removeCallbacks(it) }
            s.pendingTimeout = null
        }
        // Finishing without a transition animation when the session is gone.
        if (s == null) { finish(); overridePendingTransition(0, 0); return }
        session = s

        onBackPressedDispatcher.addCallback(this, BackPressCallback())

        val density = resources.displayMetrics.density
        pillHeight = (30 * density).toInt()
        buttonMargin = (12 * density).toInt()
        buttonTopMargin = (24 * density).toInt()
        pillSidePadding = (10 * density).toInt()

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Draws edge to edge; the insets listener below pushes the views back inside the system
        // bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The full ad, bound to this host's window.
        val creative = s.renderer.createView(this)
        creativeView = creative
        root.addView(creative, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // ad_loaded fires only when both tracking and loadedMacros are present.
        s.renderContext.tracking?.let { t -> t.loadedMacros?.let { t.fireEvent("ad_loaded", it, transient = true) } }

        // Tracks the creative's viewability and fires the impression
        impressionGate = ViewabilityTracker.observe(creative, false,
            onImpression = { s.renderContext.tracking?.fireImpression() })

        // Must run before the addView below, since closeButton is lateinit.
        setupCloseButton()
        root.addView(closeButton, FrameLayout.LayoutParams(WRAP_CONTENT, pillHeight).apply {
            gravity = Gravity.TOP or Gravity.END
            rightMargin = buttonMargin
            topMargin = buttonTopMargin
        })

        setupSoundButton(s)

        // Route the renderer's close, custom-close and render-failure callbacks to this host.
        val rc0 = s.renderContext
        val hasPromoCard = rc0.promoCard != null
        // The copy reaches the renderer only through bindRequest below; the session's own
        // renderContext keeps its original callbacks.
        val rc = rc0.copy(onRequestClose = { handleClose() }, onUseCustomClose = { useCustom -> onUseCustomClose(useCustom) }, onRenderFailed = { handleRenderFailure() }, hostManagesPromoCard = hasPromoCard)

        // Promo card pinned to the bottom, inset 20dp from each side
        val bottomMarginBase = (12 * density).toInt()
        if (hasPromoCard) {
            val sidePadding = (20 * density).toInt()
            val cardHeight = (76 * density).toInt()
            val card = CustomCardView(this)
            root.addView(card, FrameLayout.LayoutParams(MATCH_PARENT, cardHeight).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                leftMargin = sidePadding
                rightMargin = sidePadding
                bottomMargin = bottomMarginBase
            })
            // The card's click uses rc.onClick, which the copy carries over unchanged from rc0.
            card.bind(rc0.promoCard!!, rc.onClick, null)
            promoCardView = card
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // The larger of status bar and cutout wins: status bar 72 and cutout 96 give the
            // creative a top margin of 96 and the pills 96 plus buttonTopMargin.
            val top = maxOf(systemBars.top, cutout.top)
            val bottom = maxOf(systemBars.bottom, cutout.bottom)
            (creativeView?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.topMargin = top
                it.bottomMargin = bottom
                creativeView?.layoutParams = it
            }
            // Cast without a null check because the close button was always added with FrameLayout
            // params.
            val closeParams = closeButton.layoutParams as FrameLayout.LayoutParams
            closeParams.topMargin = top + buttonTopMargin
            closeButton.layoutParams = closeParams
            soundButton?.let { btn ->
                (btn.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.topMargin = top + buttonTopMargin
                    btn.layoutParams = it
                }
            }
            promoCardView?.let { card ->
                (card.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.bottomMargin = bottom + bottomMarginBase
                    card.layoutParams = it
                }
            }
            insets
        }

        setContentView(root)
        // Asks for an insets pass so the listener runs once the content view is attached.
        ViewCompat.requestApplyInsets(root)

        // Bound before applyCloseBehavior, so a render failure signalled during binding is
        // deferred rather than overwritten by the close setup.
        s.renderer.bindRequest(rc)

        // Configure the close button for the session's close mode
        applyCloseBehavior(s)
        closeBehaviorApplied = true
        // Replays a failure deferred during binding, now that the close mode is in place and will
        // not re-hide ✕.
        if (renderFailurePending) {
            renderFailurePending = false
            handleRenderFailure()
        }
    }

    override fun onResume() {
        super.onResume()
        val s = session ?: return
        s.renderer.show()
        // The resumed flag lives on the session, so onFirstResume runs once per session rather
        // than once per activity instance.
        if (!s.resumed) {
            s.resumed = true
            s.onFirstResume?.invoke()
        }
        resumeTimersIfNeeded()
    }

    override fun onPause() {
        session?.renderer?.pause()
        // Stopping both timers saves their remainders for onResume.
        stopSafeGuard()
        stopCountdown()
        super.onPause()
    }

    override fun onDestroy() {
        stopSafeGuard()
        stopCountdown()
        impressionGate?.stopTracking(); impressionGate = null
        session?.renderer?.destroy()
        // isFinishing tells a real exit from a configuration change; only on exit is the session
        // cancelled.
        if (isFinishing) SessionCleaner.cancelSession(sessionId)
        super.onDestroy()
    }

    private fun setupSoundButton(s: RenderSession) {
        // Only audio renderers get a mute button; otherwise soundButton stays null and the insets
        // listener skips it.
        val renderer = s.renderer as? AudioRenderer ?: return
        val btn = MuteButton(this).apply {
            muted = renderer.muted
            // Reads muted back from the renderer after toggling, so the button follows the
            // renderer's actual state.
            setOnClickListener { renderer.setMuted(!renderer.muted); muted = renderer.muted }
        }
        root.addView(btn, FrameLayout.LayoutParams(pillHeight, pillHeight).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = buttonMargin
            topMargin = buttonTopMargin
        })
        soundButton = btn
    }

    private fun setupCloseButton() {
        closeButton = TextView(this).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            includeFontPadding = false
            minWidth = pillHeight
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = pillHeight / 2f
                setColor(Color.parseColor("#4D5A5A5A"))
            }
            setOnClickListener {
                // Taps before the minimum duration are ignored; renderPill also clears isClickable
                // until then.
                if (minDurationElapsed) handleClose()
            }
        }
    }

    private fun applyCloseBehavior(s: RenderSession) {
        when (s.mode) {
            // ✕ is shown and usable right away
            AdMode.IMMEDIATE -> {
                minDurationElapsed = true; showCloseButton()
            }
            // The pill counts down; skip unlocks once the remaining time drops to (max - min) seconds,
            // ✕ once it reaches zero. A remainder stored on the session resumes where it left off.
            AdMode.COUNTDOWN -> {
                minViewSeconds = s.minViewSec
                // Clamps max to at least min: max 3 and min 5 give max 5, which disables skip.
                maxViewSeconds = maxOf(s.maxViewSec, minViewSeconds)
                skipEnabled = minViewSeconds < maxViewSeconds
                // A negative countdownMs means nothing is stored; otherwise a remainder saved by
                // an earlier host resumes.
                val initialMs = if (s.countdownMs >= 0) s.countdownMs else maxViewSeconds * 1000L
                countdownRemainingMs = initialMs
                // Already true when the remainder is at or past the skip point: max 30, min 5,
                // 20000 ms left gives 20000 − 25000, clamped to 0.
                minDurationElapsed = skipUnlocksInMs() <= 0L
                renderPill()
                startCountdown(countdownRemainingMs)
            }
            // The creative owns close; ✕ stays hidden behind the safe-guard
            AdMode.CREATIVE -> {
                closeButton.visibility = View.GONE
                minDurationElapsed = true
                armSafeGuard()
            }
        }
    }

    fun renderPill() {
        // Examples: 12300 ms without skip shows "13s"; max 30, min 5 and 28000 ms shows "skip in
        // 3s"; 0 ms shows ✕ with no side padding.
        val counting = countdownRemainingMs > 0L
        val side = if (counting) pillSidePadding else 0
        closeButton.setPadding(side, 0, side, 0)
        closeButton.textSize = if (counting) 13f else 12f
        closeButton.text = if (!counting) "✕"
            else if (!skipEnabled) "${ceilSeconds(countdownRemainingMs)}s"
            else if (minDurationElapsed) "skip" else "skip in ${ceilSeconds(skipUnlocksInMs())}s"
        closeButton.isClickable = minDurationElapsed
    }

    /**
     * Time until the skip point, clamped at 0: 28000 ms left with max 30 and min 5 gives 3000.
     */
    private fun skipUnlocksInMs(): Long = (countdownRemainingMs - (maxViewSeconds - minViewSeconds) * 1000L).coerceAtLeast(0L)

    /**
     * Rounds up to whole seconds: 1 gives 1, 1000 gives 1, 1001 gives 2.
     */
    private fun ceilSeconds(ms: Long): Long = (ms + 999L) / 1000L

    private fun showCloseButton() { closeButton.visibility = View.VISIBLE; closeButton.alpha = 1f; renderPill() }

    private fun handleClose() {
        // SKIP while countdown time remains, CLOSE once it is zero; IMMEDIATE and CREATIVE modes
        // start it at zero.
        val reason = if (countdownRemainingMs > 0L) CloseReason.SKIP else CloseReason.CLOSE

        // Grant the reward once, if the session is rewarded and the minimum view time has passed
        val s = session
        // rewardGranted keeps the reward to a single grant even if close is requested again.
        // A creative that failed to render unlocks the close button but earns no reward.
        if (s != null && s.rewardable && minDurationElapsed && !renderFailed && !rewardGranted) {
            rewardGranted = true
            s.renderContext.tracking?.fireEvent("reward", emptyMap(), transient = true)
            s.onRewarded?.invoke()
        }

        // Stops both timers before teardown so no runnable fires after finish; stopCountdown also
        // saves the remainder on the session.
        stopSafeGuard()
        stopCountdown()
        (creativeView?.parent as? ViewGroup)?.removeView(creativeView)
        session?.renderer?.destroy()
        // The session hears the reason before the activity finishes.
        session?.onClosed?.invoke(reason)
        finish()
    }

    // ── Custom close ─────────────────────────────────────────────────────────
    private fun onUseCustomClose(useCustom: Boolean) {
        isUsingCustomClose = useCustom
        if (useCustom) {
            closeButton.visibility = View.GONE
            // Arms only once the minimum has passed; before that, onMinDurationReached arms it
            // when the time comes.
            if (minDurationElapsed) armSafeGuard()
        } else {
            // The renderer hands close back to the host, so ✕ returns and the safeguard is no
            // longer needed.
            disarmSafeGuard()
            showCloseButton()
        }
    }

    // Renderer failed — uses fallback close as safety, but defers if signal arrives before applyCloseBehavior
    private fun handleRenderFailure() {
        // Repeated failure signals are ignored.
        if (renderFailed) return
        // A failure during onCreate is stored and replayed after applyCloseBehavior, so that setup
        // cannot hide ✕ or restart the countdown afterwards.
        if (!closeBehaviorApplied) { renderFailurePending = true; return }
        renderFailed = true
        impressionGate?.stopTracking(); impressionGate = null
        stopCountdown()
        countdownRemainingMs = 0L
        // stopCountdown above saved the old remainder on the session; zeroing it keeps a later
        // host from restarting the countdown.
        session?.countdownMs = 0L
        minDurationElapsed = true
        isUsingCustomClose = false
        disarmSafeGuard()
        showCloseButton()
    }

    // ── SafeGuard timer ──────────────────────────────────────────────────────
    private fun armSafeGuard() { safeguardArmed = true; safeGuardRemaining = safeGuardDuration; startSafeGuard() }

    private fun disarmSafeGuard() { safeguardArmed = false; stopSafeGuard() }

    private fun startSafeGuard() {
        stopSafeGuard()
        // A spent remainder fires at once, for example when a resume comes after all 90 seconds
        // were used.
        if (safeGuardRemaining <= 0L) { onSafeGuardFired(); return }
        safeGuardStart = SystemClock.elapsedRealtime()
        val r = Runnable { onSafeGuardFired() }
        handler.postDelayed(r, safeGuardRemaining)
        safeGuardRunnable = r
    }

    private fun onSafeGuardFired() {
        safeguardArmed = false
        showCloseButton()
    }

    private fun stopSafeGuard() {
        // Armed with 90000 and paused after 30000, this leaves 60000, and the next start posts for
        // 60000.
        if (safeGuardStart > 0L) safeGuardRemaining -= SystemClock.elapsedRealtime() - safeGuardStart
        safeGuardRunnable?.let { handler.removeCallbacks(it) }
        safeGuardRunnable = null
        safeGuardStart = 0L
    }

    // ── Countdown timer ──────────────────────────────────────────────────────
    private fun startCountdown(ms: Long) {
        stopCountdown()
        // A remainder of zero or less finishes at once instead of posting a tick.
        if (ms <= 0L) { onCountdownFinished(); return }
        countdownRemainingMs = ms
        countdownStart = SystemClock.elapsedRealtime()
        val r = CountdownTicker(this)
        // The first tick is posted one second out; the ticker is given this activity.
        handler.postDelayed(r, 1000L)
        countdownRunnable = r
    }

    fun onMinDurationReached() {
        minDurationElapsed = true

        // With custom close the creative keeps ✕ hidden, so the safeguard is armed instead of
        // showing the pill.
        if (isUsingCustomClose) armSafeGuard()
        else showCloseButton()
    }

    fun onCountdownFinished() {
        countdownRemainingMs = 0L
        stopCountdown()
        // When skip is disabled the countdown's end is itself the minimum duration, so that path
        // unlocks close.
        if (!minDurationElapsed) {
            onMinDurationReached()
            return
        }


        // With custom close active, ✕ stays hidden here.
        if (!isUsingCustomClose) showCloseButton()
    }

    private fun stopCountdown() {
        // The remainder is clamped at zero.
        if (countdownStart > 0L) countdownRemainingMs = maxOf(0L, countdownRemainingMs - (SystemClock.elapsedRealtime() - countdownStart))
        countdownRunnable?.let { handler.removeCallbacks(it) }
        countdownRunnable = null
        countdownStart = 0L
        // Saved on every stop, so a new host resumes from s.countdownMs in applyCloseBehavior.
        session?.countdownMs = countdownRemainingMs
    }

    private fun resumeTimersIfNeeded() {
        val s = session ?: return
        // Only COUNTDOWN mode with time left restarts the countdown.
        if (s.mode == AdMode.COUNTDOWN && countdownRemainingMs > 0L) {
            renderPill(); startCountdown(countdownRemainingMs)
        }
        // Restarts the safeguard from its saved remainder.
        if (safeguardArmed) startSafeGuard()
    }

    companion object {
        /**
         * Intent extra key read in onCreate to find the session.
         */
        const val EXTRA_SESSION_ID = "session_id"
    }
}
