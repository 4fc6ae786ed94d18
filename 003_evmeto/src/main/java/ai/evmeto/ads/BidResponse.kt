/*
 * Serializable bid response: required id, with optional seat bids, bid id, currency and no-bid
 * reason, all defaulting to null.
 */
package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.openrtb.BidResponse")
data class BidResponse(val id: String, val seatbid: List<SeatBid>? = null, val bidid: String? = null, val cur: String? = null, val nbr: Int? = null)
