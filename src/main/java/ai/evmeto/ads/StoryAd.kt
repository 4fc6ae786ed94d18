package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.Placement
import android.app.Activity
import android.view.ViewGroup

/**
 * Story-mode ad controller.
 *
 * A story bid must carry `ad_playback_time` in its adm: 0 = head, -1 = end-roll,
 * positive = offset in ms. The slot owns its own [StoryAdHost], which is prepared in
 * the container as soon as the ad has loaded.
 */
public class StoryAd constructor(
    private val container: ViewGroup,
    private val adUnitId: String,
    private val episode: Int?,
    private val episodeUrl: String?,
    private val creativeTypes: Set<CreativeType>,
    private val bidFloor: Double,
) : AdController {

    private var loadedAd: AdSession? = null
    internal var playbackSession: StoryAdHost? = null

    internal var onDismissed: (() -> Unit)? = null
    internal var discarded = false

    // Load generation: bumped on every load() AND on destroy(). An in-flight bid whose
    // generation is stale is torn down instead of surfacing — a discarded story slot must stay
    // dark, and two loads must not both replace loadedAd.
    private var loadGeneration = 0

    // ── Story state ──
    internal var playbackTimeMs = 0L

    override fun load(positionMs: Long, onReady: SlotReadyRef, onFailed: SlotFailedRef) {
        val gen = ++loadGeneration
        BidLoader.loadAd(
            { ua, advId -> AdRequestFactory.createBidRequest(
                adUnitId, bidFloor, Placement.STORY, creativeTypes,
                size = null, ua = ua, adid = advId, playbackPositionMs = positionMs, episodeNumber = episode, episodeUrl = episodeUrl
            ) },
            { ad -> onAdLoaded(gen, ad, onReady, onFailed) },
            { error -> if (gen == loadGeneration && !discarded) onFailed.invoke(error) },
            isNativeRequest = true,
            native = container,
            isNativeFlow = true,
        )
    }

    override fun destroy() {
        // Idempotent: a second destroy() neither bumps the generation again nor releases anything
        // twice.
        if (discarded) return
        discarded = true
        loadGeneration++
        // Release what the slot owns: the playback session if one was created, otherwise the
        // loaded renderer.
        val session = playbackSession
        playbackSession = null
        // The session wraps loadedAd's renderer, so when a session exists only it is destroyed;
        // otherwise the bare renderer is released.
        if (session != null) session.destroy() else loadedAd?.let { it.renderer?.destroy() }
        loadedAd = null
        onDismissed = null
        "EvmetoStoryAd: discarded"
    }

    private fun onAdLoaded(gen: Int, ad: AdSession, onReady: SlotReadyRef, onFailed: SlotFailedRef) {
        // A stale generation means a newer load() or destroy() happened after this request
        // started.
        if (gen != loadGeneration || discarded) {
            "EvmetoStoryAd: load result arrived after discard — releasing renderer"
            ad.renderer.destroy()  // destroy() or a newer load() won the race — release this result
            return
        }
        // Story mode requires an ad_playback_time in the adm; bids without a valid one are
        // rejected.
        val pbt = ad.adPlaybackTime
        // Accepted: 0 (head), -1 (end-roll) and any positive offset. Null, -2 or any other
        // negative fails with NoData; e.g. -500 is rejected.
        if (pbt == null || (pbt < 0 && pbt != -1L)) {
            "EvmetoStoryAd: rejecting bid — adm.ad_playback_time is $pbt" +
                " (story creatives must carry it; 0=head, -1=end-roll, positive=offset ms)"
            // The rejected renderer is released here; loadedAd and playbackSession are left
            // untouched.
            ad.renderer.destroy()
            onFailed.invoke(EvmetoError.NoData)
            return
        }
        playbackTimeMs = pbt

        loadedAd = ad
        // Resolved on each call, yielding null whenever the container's context is not an
        // Activity.
        ad.contextProvider = { container.context as? Activity }
        // The dismissal lambda reads onDismissed when invoked, so clearing it in destroy()
        // silences later dismissals.
        val session = StoryAdHost(
            renderer = ad.renderer,
            renderContext = ad.renderContext,
            minViewDuration = ad.minViewDuration,
            maxViewDuration = ad.maxViewDuration,
            hasImplicitStoryContentEnd = ad.hasMaxViewDuration,
            autoClose = ad.autoClose,
        ) { onDismissed?.invoke() }

        playbackSession = session
        // Prepared before onReady, so the caller receives a slot whose host is already in the
        // container.
        session.prepare(container)

        "EvmetoStoryAd: ready — ad_playback_time=${pbt}ms min=${ad.minViewDuration}s" +
            " max=${ad.maxViewDuration}s(explicit=${ad.hasMaxViewDuration}) autoClose=${ad.autoClose} type=${ad.creativeType}"

        onReady.invoke(this)
    }

}
