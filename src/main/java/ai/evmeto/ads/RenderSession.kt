package ai.evmeto.ads

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-session render state, kept in [sessions] by session id.
 */
internal class RenderSession(
    val renderer: AdCreative,
    val renderContext: RenderContext,
    /** How the host closes the ad. */
    val mode: AdMode,
    /** Seconds before skip (or, without a skip window, close) unlocks in COUNTDOWN mode. */
    val minViewSec: Long,
    /** Seconds the countdown runs in COUNTDOWN mode. */
    val maxViewSec: Long,
    /** Whether closing after the minimum view time earns the reward. */
    val rewardable: Boolean,
    /** Called on the host's first onResume: the ad is on screen. */
    val onFirstResume: (() -> Unit)?,
    val onClosed: ((CloseReason) -> Unit)?,
    val onRewarded: (() -> Unit)? = null,
    /** Called when the ad could not be shown. */
    val onAborted: (() -> Unit)? = null,
) {
    /** The countdown time left when the host last stopped it; -1 until it started. */
    @Volatile var countdownMs: Long = -1L
    /** Set on the host's first onResume. */
    @Volatile var resumed: Boolean = false
    /** Set once a host activity picked the session up. */
    @Volatile var activityBound: Boolean = false
    /** StartTimeoutTask's name for [activityBound]. */
    val activityStarted: Boolean get() = activityBound

    /**
     * Volatile so writes from one thread are seen by others without locking.
     */
    @Volatile var closed: Boolean = false
    @Volatile var paused: Boolean = false
    @Volatile var lastReportMs: Long = -1L
    // Timeout posted on [mainHandler]; cancelled through SessionCleaner.
    @Volatile var pendingTimeout: StartTimeoutTask? = null

    companion object {
        /**
         * Concurrent map, so sessions can be added and removed from any thread.
         */
        val sessions: ConcurrentHashMap<String, RenderSession> = ConcurrentHashMap()
        /**
         * Anything posted here, such as pendingTimeout, runs on the main thread.
         */
        val mainHandler: Handler = Handler(Looper.getMainLooper())
    }
}

/**
 * PlacementAd's form of the [RenderSession] constructor. The view durations are in seconds, as
 * AdSession reads them from the adm.
 */
internal fun RenderSession(
    renderer: AdCreative,
    presenter: RenderContext,
    adMode: AdMode,
    minViewDurationSec: Long,
    maxViewDurationSec: Long,
    rewardOnDismissFallback: Boolean,
    onPresented: (() -> Unit)?,
    onClosed: (CloseReason) -> Unit,
    onRewardEarned: (() -> Unit)?,
): RenderSession = RenderSession(
    renderer = renderer, renderContext = presenter, mode = adMode, minViewSec = minViewDurationSec,
    maxViewSec = maxViewDurationSec, rewardable = rewardOnDismissFallback, onFirstResume = onPresented,
    onClosed = onClosed, onRewarded = onRewardEarned,
)
