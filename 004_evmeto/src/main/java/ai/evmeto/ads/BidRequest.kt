package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * BidRequest — top-level request sent to the Evmeto backend.
 */
@Serializable
data class BidRequest(
    val id: String,
    val app: App,
    val device: Device,
    val imp: List<Impression>,
    val user: User? = null,
)
