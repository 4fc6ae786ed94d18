package ai.evmeto.ads

import android.net.Uri

import kotlinx.serialization.json.JsonElement

/** Pending banner entry. */
internal data class PendingEntry(
    val adm: BannerAdMarkup,
    val admRaw: String,
    val billingUrl: Uri?,
    val adObject: AdObject?,
    val bidId: String?,
    val rawBidJson: JsonElement,
)
