/*
 * Applies a won bid to an interstitial ad: it records the load time, bid id, markup URL and
 * billing pixel, and builds the ad object from the bid's extension. It then marks the ad ready,
 * tells the delegate, and reports an impression when device, app and raw bid JSON are all present.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import android.net.Uri
import java.util.Date

class BidLoadedHandler(
    private val ad: EvmetoInterstitialAd,
    private val bid: Bid,
    private val url: String,
    private val response: BidResponse
) {
    fun handle() {
        ad.loadEndTime = Date()
        ad.bidId = bid.bid_id
        ad.admUrl = Uri.parse(url)
        // Without a billing URL in the bid, fall back to the SDK's billing endpoint for this bid id
        ad.billingPixelUrl = bid.burl?.let { Uri.parse(it) }
            ?: bid.bid_id?.takeIf { it.isNotEmpty() }?.let { bidId ->
                Uri.parse("${ad.billingEndpointBase}?bidid=$bidId&win=1")
            }
        
        // Without an ext the ad object is left as it was.
        bid.ext?.let { ext ->
            ad.adObject = AdObject(
                url,
                ext.campaign_id.orEmpty(),
                ext.advertiser_id.orEmpty(),
                ext.ad_group_id.orEmpty(),
                System.currentTimeMillis() / 1000,
                AdType.INTERSTITIAL
            )
        }
        
        // Readiness is set before the callback so onAdLoaded sees a ready ad.
        ad.ready = true
        ad.delegate?.onAdLoaded(ad)
        
        val device = ad.device
        val app = ad.app
        val privacy = ad.privacyInfo
        val json = ad.bidsRawJson
        
        // Privacy info may be null, but if any of these three is missing no impression is
        // reported.
        if (device != null && app != null && json != null) {
            EvmetoRequests.reportAdImpression(
                ad.bidFloor,
                response.response_id,
                ad.adUnitId,
                device = device,
                app = app,
                json,
                privacy,
                ad.contentContext
            )
        }
    }
}

/** The interstitial's name for the bid it hands to [BidLoadedHandler]. */
typealias BidDetails = Bid
