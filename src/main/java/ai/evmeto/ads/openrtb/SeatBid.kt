package ai.evmeto.ads.openrtb

import kotlinx.serialization.Serializable

/** OpenRTB seat bid of the placement engine's bid response: its bids, and the bidder seat. */
@Serializable(with = SeatBidSerializer::class)
data class SeatBid(
    val bid: List<Bid>,
    val seat: String? = null,
)
