package ai.evmeto.ads.openrtb

import ai.evmeto.ads.BidImp
import ai.evmeto.ads.OpenRtbRegs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire schema for the OpenRTB `BidRequest`.
 *
 * Auction type at defaults to 2, OpenRTB's second-price auction.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.openrtb.BidRequest")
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
