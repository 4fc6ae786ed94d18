package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Auction type at defaults to 2, OpenRTB's second-price auction.
 */
@Serializable
data class BidRequest(
    val id: String,
    val imp: List<BidImp>,
    val app: App? = null,
    val device: Device? = null,
    val user: User? = null,
    val regs: OpenRtbRegs? = null,
    val test: Int? = null,
    val at: Int? = 2,
    val tmax: Long? = null,
    val cur: List<String>? = null
)
