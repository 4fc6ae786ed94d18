/*
 * Applies a selected bid to a rewarded ad: it stores the bid id, the ad markup URI and a billing
 * pixel URI, and it builds an AdObject when the bid carries extension data. It then marks the ad
 * ready, notifies the delegate, and reports the impression only when device info, app info and the
 * raw bids JSON are all available on the ad.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoRewardedAd
import android.net.Uri
import java.util.Date

/**
 * Applies a loaded rewarded-ad bid to [ad], marks it ready and notifies its delegate.
 */
class RewardedAdLoadAction(
    private val ad: EvmetoRewardedAd,
    private val bid: Bid,
    private val adUrl: String,
    private val bidResponse: BidResponse
) {
    fun execute() {
        ad.loadEndTime = Date()
        ad.bidId = bid.bid_id
        ad.admUrl = Uri.parse(adUrl)
        // If the bid has no burl, the pixel is built from billingEndpointBase, so bid_id "abc"
        // gives "<base>?bidid=abc&win=1"; a null or empty bid_id leaves the pixel null.
        ad.billingPixelUrl = if (bid.burl != null) {
            Uri.parse(bid.burl)
        } else {
            bid.bid_id?.takeIf { it.isNotEmpty() }?.let { bidId ->
                Uri.parse("${ad.billingEndpointBase}?bidid=$bidId&win=1")
            }
        }

        // The AdObject is replaced only when ext is present; missing ids become empty strings, and
        // the timestamp is in seconds.
        bid.ext?.let { adExt ->
            ad.adObject = AdObject(
                adUrl,
                adExt.campaign_id ?: "",
                adExt.advertiser_id ?: "",
                adExt.ad_group_id ?: "",
                System.currentTimeMillis() / 1000,
                AdType.REWARDED
            )
        }

        // ready is set before the callback so the delegate receives an ad that is already marked
        // loaded.
        ad.ready = true
        ad.delegate?.onAdLoaded(ad)

        // Copying these values into locals lets the null check smart-cast them; if any one is
        // null, the impression report is skipped.
        val deviceInfo = ad.deviceInfo
        val appInfo = ad.appInfo
        val bidsRawJson = ad.bidsRawJson
        if (deviceInfo != null && appInfo != null && bidsRawJson != null) {
            EvmetoRequests.reportAdImpression(
                ad.bidFloor,
                bidResponse.response_id,
                adUnitId = ad.adUnitId,
                deviceInfo,
                appInfo,
                bidsRawJson,
                ad.userInfo,
                ad.contentInfo
            )
        }
    }
}
