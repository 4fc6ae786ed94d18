/*
 * AdSession wraps one show of a renderer. It derives view-duration limits and an auto-close flag
 * from the ad markup, and builds a Tracking object from the markup's tracking URLs plus the bid
 * and ad unit ids. Its click pipeline gets its Context from contextProvider at call time. The
 * render context hands the material's fields to the renderer and sends impressions back through
 * fireImpression.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoSDK
import android.content.Context
import kotlin.math.max

/**
 * Per-show wrapper around an [AdCreative]. Owns the render context and
 * fires the impression on behalf of the renderer.
 */
internal class AdSession(
    val creativeType: CreativeType,
    val renderer: AdCreative,
    val adm: AdMarkup,
    val material: ResolvedMaterial,
    bidId: String,
    adUnitId: String,
) {
    /**
     * Provides the Android Context used by the click pipeline.
     *
     * Defaults to `EvmetoSDK.appContext`.
     */
    internal var contextProvider: () -> Context? = { EvmetoSDK.appContext }

    /**
     * A missing or negative markup value becomes 0, so -5 gives 0.
     */
    val minViewDuration: Long = (adm.min_view_duration ?: 0L).coerceAtLeast(0L)
    /**
     * The max is raised to at least the min. With min 5 and max 3 the result is 5, and with min 5
     * and no max it is also 5.
     */
    val maxViewDuration: Long = max(minViewDuration, (adm.max_view_duration ?: 0L).coerceAtLeast(0L))
    /**
     * This reads the raw markup value, so a missing or zero max gives false even when
     * maxViewDuration equals a nonzero min.
     */
    val hasMaxViewDuration: Boolean = (adm.max_view_duration ?: 0L) > 0L

    // PlacementAd's names for the two durations (seconds).
    val minViewDurationSec: Long get() = minViewDuration
    val maxViewDurationSec: Long get() = maxViewDuration

    /** Ad playback time taken from the markup. */
    val adPlaybackTime: Long? = adm.ad_playback_time

    /**
     * A null auto_close counts as false.
     */
    val autoClose: Boolean = adm.auto_close == true

    val tracker: Tracking = Tracking(
        eventtrack = adm.eventtrack,
        imptrack = adm.imptrack,
        clicktrack = adm.clicktrack,
        bidId = bidId,
        adUnitId = adUnitId,
    )

    /**
     * The second lambda ignores both of its arguments and calls renderer.show().
     */
    val clickPipeline: ClickOpenPipeline = ClickOpenPipeline(
        { contextProvider() },
        { _, _ -> renderer.show() },
    )

    /**
     * The close, interaction, custom-close and render-failure callbacks are null here. Clicks go
     * through an AdSessionClickListener bound to this session.
     */
    val renderContext: RenderContext = RenderContext(
        ctaUrl = material.ctaUrl,
        onClick = AdSessionClickListener(this),
        onImpression = { fireImpression() },
        onRequestClose = null,
        onLogInteraction = null,
        onUseCustomClose = null,
        onRenderFailed = null,
        imageBitmap = material.imageBitmap,
        imageUrl = material.imageUrl,
        zipUrl = material.zipUrl,
        videoUrl = material.videoUrl,
        videoFile = material.videoFile,
        remoteUrl = material.remoteUrl,
        bundleDir = material.bundleDir,
        customCard = material.customCard,
        promoCard = material.promoCard,
        promoCardBottomInsetDp = 0,
        hostManagesPromoCard = false,
        positionGravity = material.positionGravity,
        positionOffsetYDp = material.positionOffsetYDp,
        overlayCta = true,
        videoLoop = false,
        tracking = tracker,
    )

    fun fireImpression() {
        // The debug lines below are written only when tracker.fireImpression() returns true.
        if (!tracker.fireImpression()) return
        ("EvmetoAdLoader: firing impression \u2192 ${adm.imptrack ?: "(no impression url)"}").evmetoDbg()
        ("EvmetoAdLoader: impression Header: ${BidLoader.buildHeaders()}").evmetoDbg()
    }
}

/** BidLoader's and PlacementAd's name for [AdSession]. */
internal typealias AdView = AdSession
