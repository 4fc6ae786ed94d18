/*
 * Decoded OpenRTB bid response: only id is required, and seatbid, bidid, cur and nbr stay null
 * when the response omits them.
 */
package ai.evmeto.ads.openrtb

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.openrtb.BidResponse")
internal data class BidResponse(
    val id: String,
    val seatbid: List<SeatBid>? = null,
    val bidid: String? = null,
    val cur: String? = null,
    val nbr: Int? = null,
)
