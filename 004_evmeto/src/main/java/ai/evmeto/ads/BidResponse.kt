package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Only id is required; response_id and seatbid default to null when absent.
 */
@Serializable
data class BidResponse(
    val id: String,
    val response_id: String? = null,
    val seatbid: List<SeatBid>? = null,
) {
    companion object
}
