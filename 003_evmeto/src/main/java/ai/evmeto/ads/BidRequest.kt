package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire schema for the OpenRTB `BidRequest`.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.openrtb.BidRequest")
internal data class BidRequest(
    val id: String,
    val imp: List<BidImp>,
    val app: App? = null,
    val device: Device? = null,
    val user: User? = null,
    val regs: Regs? = null,
    val test: Int? = null,
    val at: Int? = null,
    val tmax: Long? = null,
    val cur: List<String>? = null,
)
