package ai.evmeto.device

import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.Placement

import android.app.Activity
import android.view.ViewGroup

/**
 * Story ad placement that wraps a [StoryAdRenderer].
 */

class StoryAd internal constructor(
    private val container: ViewGroup,
    private val adUnitId: String,
    private val episode: Int?,
    private val episodeUrl: String?,
    private val creativeTypes: Set<String>,
    private val bidFloor: Double,
) : AdHandle {
    private var currentAd: LoadedAd? = null
    private var renderer: StoryAdRenderer? = null
    /**
     * Invoked when the renderer signals the end of the story ad.
     */
    var onClosed: (() -> Unit)? = null
    private var destroyed = false
    /**
     * Incremented by every load and by discard; callbacks carrying an older value are ignored.
     */
    private var loadToken = 0
    private var playbackTime = 0L

    /**
     * Requests the next story creative and, on a renderable bid, mounts a [StoryAdRenderer] into [container].
     */
    fun load(
        leadTimeMillis : Long,
        onReady: (StoryAd) -> Unit,
        onFailed: (EvmetoError) -> Unit
    ) {
        // The captured token lets both callbacks tell whether a newer load or a discard has
        // superseded this one.
        val token = ++loadToken

	    AdLoader.load(
		    buildJsonRequest = { ua, adid, deviceId ->
			    AdRequestFactory.createVastRequest(
                    adUnitId,
                    bidFloor,
                    Placement.STORY,
                    creativeTypes,
                    null,
					ua,
					adid,
					deviceId,
					leadTimeMillis,
					episode,
					episodeUrl
				)
		    },
		    onAdLoaded = { response ->
                handleLoadResult(token, response, onReady, onFailed)
            },
			onAdFailed = { error ->
                if (token == loadToken && !destroyed) onFailed(error)
            },
		    loadVast = true,
		    container = container,
		    attachToContainer = true
	    )
    }

	/**
	 * Only a context that is itself an Activity is returned; any other context yields null.
	 */
	private fun findActivity(): Activity? {
		(container.context as? Activity)?.let { return it }
		return null
	}

	private fun handleLoadResult(
        token : Int,
        ad: LoadedAd,
        onReady: (StoryAd) -> Unit,
        onFailed: (EvmetoError) -> Unit
    ) {
        // Nothing else holds this ad view, so it is destroyed before returning.
        if (token != loadToken || destroyed) {
            // Debug message only; it is not emitted.
            "EvmetoStoryAd: load result arrived after discard — releasing renderer"
            ad.adView.destroy()
            return
        }

        val playbackTime = ad.adPlaybackTime

        // A story creative must carry an ad_playback_time: 0 = head roll,
        // -1 = end roll, a positive value = offset in ms. Otherwise the bid is rejected.
        if (playbackTime == null || (playbackTime < 0L && playbackTime != -1L)) {

            "EvmetoStoryAd: rejecting bid — adm.ad_playback_time is $playbackTime" +
                    " (story creatives must carry it; 0=head, -1=end-roll, positive=offset ms)"

            // A rejected bid's view is destroyed before onFailed, and no state of this ad is
            // changed.
            ad.adView.destroy()
            onFailed(EvmetoError.NoData)
            return
        }

        // A repeated load replaces the mounted ad, so the previous renderer is released first.
        this.renderer?.release()
        this.playbackTime = playbackTime
        currentAd = ad
		// The host Activity is resolved lazily from the container's context.
		ad.activityProvider = { findActivity() }
        val nestedRenderer = StoryAdRenderer(
			vastSource = ad.adView,
            expiredAt = ad.expiredAt,
            minStoryBlockSeconds = ad.minStoryBlockSeconds,
            maxStoryBlockSeconds = ad.maxStoryBlockSeconds,
            maxStoryBlockSecondsExplicit = ad.maxStoryBlockSecondsExplicit,
            autoClose = ad.autoClose,
            onVideoComplete = {
                notifyClosed()
            }
        )
        this.renderer = nestedRenderer

        // The renderer is mounted before onReady, so the caller receives an ad already attached to
        // container.
        nestedRenderer.attach(container)

        "EvmetoStoryAd: ready — ad_playback_time=${playbackTime}ms" +
                " min=${ad.minStoryBlockSeconds}s max=${ad.maxStoryBlockSeconds}s(explicit=${ad.maxStoryBlockSecondsExplicit})" +
                " autoClose=${ad.autoClose} type=${ad.creativeType}"
        onReady(this)
    }

    private fun notifyClosed() {
        onClosed?.invoke()
    }

    /**
     * Releases any loaded story ad.
     */
    fun discard() {
        // Repeated calls do nothing.
        if (destroyed) return
        destroyed = true
        // Bumping the token makes any load still in flight destroy its own result in
        // handleLoadResult.
        loadToken++

        val currentRenderer = this.renderer
        this.renderer = null
        // A renderer is released as a whole; the ad view is destroyed directly only when no
        // renderer was created.
        if (currentRenderer != null) {
            currentRenderer.release()
        } else {
            currentAd?.adView?.destroy()
        }
        currentAd = null
        // With onClosed cleared, a late onVideoComplete no longer reaches the caller.
        onClosed = null
        "EvmetoStoryAd: discarded"
    }
}
