package ai.evmeto.ads

import ai.evmeto.ads.openrtb.BidRequest
import ai.evmeto.android.sdk.EvmetoSDK

/** Request building for the full-screen formats that make their own impression (interstitial, rewarded). */
internal object BidRequests {
    /** The screen in pixels, (width, height): the size a full-screen impression asks for. */
    val screenSize: Pair<Long, Long>
        get() = EvmetoSDK.appContext.resources.displayMetrics.let { it.widthPixels.toLong() to it.heightPixels.toLong() }

    /** A bid request around [imp]: the app, device and user of [AdRequestFactory]. */
    fun build(imp: BidImp, ua: String, adid: String, playbackPositionMs: Long?, episodeNumber: Int?, episodeUrl: String?): BidRequest =
        AdRequestFactory.assembleBidRequest(imp, ua, adid, playbackPositionMs, episodeNumber, episodeUrl)
}
