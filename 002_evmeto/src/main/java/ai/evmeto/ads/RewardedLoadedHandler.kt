/*
 * Records a successful rewarded bid on the ad: its load time, bid id, ad URL and billing pixel,
 * plus an ad markup object when the bid carries ext data. It then marks the ad ready, tells the
 * delegate, and sends a bid event only when device info, app info and the bid id are all present.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoRewardedAd
import android.net.Uri
import java.util.Date

internal class RewardedLoadedHandler(
    private val rewardedAd: EvmetoRewardedAd,
    private val bidResponse: BidResponse,
    private val adUrl: String,
    private val bidItem: Bid
) {
    fun run() {
        rewardedAd.loadEndTime = Date()
        rewardedAd.bidId = bidResponse.bidid
        rewardedAd.admUrl = Uri.parse(adUrl)

        // Set billing pixel URL
        rewardedAd.billingPixelUrl = bidItem.burl?.let { Uri.parse(it) }
            ?: bidResponse.bidid?.let { Uri.parse("${rewardedAd.billingEndpointBase}?bidid=$it&win=1") }

        // Set ad markup
        bidItem.ext?.let { ext ->
            rewardedAd.adMarkup = AdObject(
                adUrl,
                ext.campaign_id ?: "",
                ext.advertiser_id ?: "",
                ext.ad_group_id ?: "",
                System.currentTimeMillis() / 1000,
                AdFormat.REWARDED
            )
        }

        // Ready is set only after every field above is filled, so a delegate reacting to
        // onAdLoaded sees the complete ad.
        rewardedAd.ready = true
        rewardedAd.delegate?.onAdLoaded(rewardedAd)

        // Send bid event
        val device = rewardedAd.deviceInfo
        val app = rewardedAd.appInfo
        // This is read back from the ad after the assignment above, so it is null only when the
        // response had no bidid.
        val bid = rewardedAd.bidId
        if (device != null && app != null && bid != null) {
            AdEventReporter.sendBidEvent(
                rewardedAd.bidFloor,
                bid,
                rewardedAd.adUnitId,
                device,
                app,
                rewardedAd.privacyInfo,
                rewardedAd.contentContext
            )
        }
    }
}
