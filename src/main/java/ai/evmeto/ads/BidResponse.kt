package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Only id is required; response_id and seatbid default to null when absent.
 */
@Serializable(with = BidResponseSerializer::class)
data class BidResponse(
    val id: String,
    val responseId: String? = null,
    val seatbid: List<SeatBid>? = null,
) {
    /** The response's id for the reports; response_id on the wire. */
    val response_id: String? get() = responseId

    companion object
}
