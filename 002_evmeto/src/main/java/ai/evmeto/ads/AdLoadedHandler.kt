package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoInterstitialAd
import android.net.Uri
import java.util.Date

/**
 * Applies a successful bid response to the interstitial ad, marks it ready,
 * notifies the delegate and reports the bid event.
 */
class AdLoadedHandler(
    val ad: EvmetoInterstitialAd,
    val bidResponse: BidResponse,
    val url: String,
    val bid: Bid
) {
    fun handle() {
        ad.loadEndTime = Date()
        // A null bidid leaves bidId null, which disables the billing fallback below and skips the
        // bid event.
        ad.bidId = bidResponse.bidid
        ad.admUrl = Uri.parse(url)
        // Falls back to the SDK billing endpoint when the bid carries no burl
        ad.billingPixelUrl =
            bid.burl?.let { Uri.parse(it) }
                ?: bidResponse.bidid?.let { bidid ->
                    Uri.parse(ad.billingEndpointBase + "?bidid=" + bidid + "&win=1")
                }
        // Without ext, adObject keeps whatever it held before; the timestamp is in Unix seconds.
        bid.ext?.let { ext ->
            ad.adObject =
                AdObject(
                    url,
                    ext.campaign_id.orEmpty(),
                    ext.advertiser_id.orEmpty(),
                    ext.ad_group_id.orEmpty(),
                    System.currentTimeMillis() / 1000,
                    AdFormat.INTERSTITIAL
                )
        }

        // Set before the delegate call so onAdLoaded already sees the ad as ready.
        ad.ready = true

        ad.delegate?.onAdLoaded(ad)

        // The bid event is skipped silently unless device info, app info and bidId are all
        // present.
        if (ad.deviceInfo != null && ad.appInfo != null && ad.bidId != null) {
            AdEventReporter.sendBidEvent(
                ad.bidFloor,
                ad.bidId!!,
                ad.adUnitId,
                ad.deviceInfo!!,
                ad.appInfo!!,
                ad.privacyInfo,
                ad.contentInfo,
            )
        }
    }
}
