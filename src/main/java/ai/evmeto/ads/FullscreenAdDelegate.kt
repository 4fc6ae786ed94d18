/*
 * Loads and shows one fullscreen REWARD or INTERSTITIAL ad at a time. load builds an OpenRTB
 * request through buildRequest and passes it to BidLoader, and the returned AdSession becomes
 * readyAd. show claims readyAd as shownAd and works out the countdown settings. It then registers
 * a RenderSession under a fresh id, starts EvmetoFullscreenAdActivity with that id and arms a 5 s
 * start timeout. loadGeneration ties each load callback to the call that made it, so a later load
 * or destroy makes earlier results stale.
 */
package ai.evmeto.ads

import ai.evmeto.ads.openrtb.BidRequest
import ai.evmeto.android.sdk.AdFormat
import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.android.sdk.EvmetoAdSize
import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoSDK
import android.app.Activity
import android.content.Intent
import java.util.UUID
import kotlin.math.max

internal class FullscreenAdDelegate(
    private val adUnitId: String,
    private val format: AdFormat,
    var bidFloor: Double,
    adSize: EvmetoAdSize?,
    private val creativeTypes: Set<CreativeType>,
) {
    init {
        // Any other format throws IllegalArgumentException at construction, so the rest of the
        // class can assume one of these two.
        require(format == AdFormat.REWARD || format == AdFormat.INTERSTITIAL) {
            "EvmetoFullscreenAdDelegate supports REWARD/INTERSTITIAL only (got $format)"
        }
    }

    /**
     * readyAd is the loaded ad awaiting show; shownAd is the ad handed to an activity. Both may
     * point to the same session while it shows, which is why cleanup paths compare them before
     * destroying a renderer.
     */
    private var readyAd: AdSession? = null
    private var shownAd: AdSession? = null
    /**
     * Incremented by every load and destroy; a callback whose captured value no longer matches is
     * stale.
     */
    private var loadGeneration = 0

    /** `true` when an ad is loaded and can be shown. */
    val isReady: Boolean get() = readyAd != null

    private fun buildRequest(ua: String, adid: String): BidRequest {
        val (screenWidth, screenHeight) = BidRequests.screenSize
        // A non-positive floor sends neither floor nor currency: bidFloor 0.5 yields floor 0.5 in
        // USD, while 0.0 yields null for both.
        val floor = if (bidFloor > 0.0) bidFloor else null
        val currency = if (bidFloor > 0.0) "USD" else null
        // Sorted for a stable request; an empty set is sent as null rather than as an empty list.
        val contractTypes = creativeTypes.map { it.contractValue }.sorted().ifEmpty { null }
        val slot = CustomExt(screenWidth, screenHeight, contractTypes, format.openRtbFormat)
        return BidRequests.build(
            BidImp("1", adUnitId, floor, currency, 1, "evmeto_sdk", EvmetoSDK.version, slot),
            ua,
            adid,
            null,
            null,
            null,
        )
    }

    fun load(
        onLoaded: () -> Unit,
        onFailed: (EvmetoError) -> Unit,
    ) {
        if (!EvmetoSDK.isInitialized) {
            onFailed(EvmetoError.InvalidRequest)
            return
        }
        // A previously loaded ad that was never shown is released before reloading; one currently
        // on screen keeps its renderer.
        readyAd?.let { ad ->
            readyAd = null
            if (ad !== shownAd) ad.renderer.destroy()
        }
        val generation = ++loadGeneration
        BidLoader.loadAd(
            { ua, adid -> buildRequest(ua, adid) },
            { ad ->
                // A newer load superseded this one.
                if (generation != loadGeneration) {
                    // The stale ad is released at once so its renderer is not left alive.
                    ad.renderer.destroy()
                } else {
                    readyAd = ad
                    onLoaded()
                }
            },
            { if (generation == loadGeneration) onFailed(it) },
            true,
            null,
            false,
        )
    }

    fun show(
        activity: Activity?,
        onShown: () -> Unit,
        onClosed: () -> Unit,
        onRewardEarned: (() -> Unit)?,
    ) {
        // Returns without any callback if the activity cannot start another one, nothing is
        // loaded, or an ad is already showing.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        val ad = readyAd ?: return
        if (shownAd != null) return
        shownAd = ad
        // The ad's renderer resolves its context from this activity while it is shown.
        ad.contextProvider = { activity }
        // REWARD always counts down, with a 90 s min view when the ad sets none.
        val isReward = format == AdFormat.REWARD
        val chromeMin = ad.minViewDuration
        val chromeMax = ad.maxViewDuration
        val (mode, minViewSeconds, maxViewSeconds) = when {
            // Example: REWARD with minViewDuration 0 and maxViewDuration 30 gives COUNTDOWN with
            // min 90 and max max(30, 90) = 90; with min 15 and max 60 it gives 15 and 60.
            isReward -> Triple(AdMode.COUNTDOWN, if (chromeMin > 0) chromeMin else 90L, max(chromeMax, if (chromeMin > 0) chromeMin else 90L))
            // Interstitials count down only if the ad sets either duration: min 5 with max 0 gives
            // COUNTDOWN with min 5 and max 5.
            chromeMin > 0 || chromeMax > 0 -> Triple(AdMode.COUNTDOWN, chromeMin, max(chromeMax, chromeMin))
            else -> Triple(AdMode.STANDARD, 0L, 0L)
        }
        val sessionId = UUID.randomUUID().toString()
        val session = RenderSession(
            renderer = ad.renderer,
            renderContext = ad.renderContext,
            mode = mode,
            minViewSec = minViewSeconds,
            maxViewSec = maxViewSeconds,
            rewardable = isReward,
            onFirstResume = onShown,
            onClosed = { reason ->
                val eventName = if (reason == CloseReason.SKIP) "ad_skip" else "ad_closed"
                ad.tracker.fireEventWithViewTime(eventName)
                if (shownAd === ad) shownAd = null
                if (readyAd === ad) readyAd = null
                onClosed()
            },
            onRewarded = onRewardEarned,
        )
        // The activity finds its session by this id in the shared map, so the entry must exist
        // before startActivity is called.
        RenderSession.sessions[sessionId] = session
        val intent = Intent(activity, EvmetoFullscreenAdActivity::class.java)
            .putExtra("session_id", sessionId)
        try {
            activity.startActivity(intent)
        } catch (t: Throwable) {
            // If the launch throws, the session is unregistered, both references are cleared, the
            // renderer is destroyed and onClosed is still reported.
            SessionCleaner.cancelSession(sessionId)
            if (shownAd === ad) shownAd = null
            if (readyAd === ad) readyAd = null
            ad.renderer.destroy()
            onClosed()
            return
        }
        // No timeout is armed if the session is no longer registered at this point.
        val registered = RenderSession.sessions[sessionId] ?: return
        val timeout = StartTimeoutTask(registered, sessionId) {
            if (shownAd === ad) shownAd = null
            if (readyAd === ad) readyAd = null
            ad.renderer.destroy()
            onClosed()
        }
        registered.pendingTimeout = timeout
        // If the activity has not marked the session started within 5 s, StartTimeoutTask
        // unregisters it and runs this cleanup; the task is kept on the session as pendingTimeout.
        RenderSession.mainHandler.postDelayed(timeout, 5_000L)
    }

    /**
     * Discards the loaded ad; results of a load still in flight are dropped.
     */
    fun destroy() {
        // Bumping the generation makes any in-flight load callback treat its ad as stale and
        // destroy it.
        loadGeneration++
        // An ad that is currently on screen is not destroyed here.
        val cached = readyAd?.takeIf { it !== shownAd }
        // shownAd's renderer is not destroyed here; only the reference is cleared. readyAd is
        // destroyed only when it differs from it.
        readyAd = null
        shownAd = null
        cached?.renderer?.destroy()
    }
}
