package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * type is left out when encoding unless encodeDefaults is on.
 */
@Serializable
data class AdLoadRequestedMessage(
    val type: String = "AdLoadRequested",
    val timestamp: Long,
    val bid_floor: Double,
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val user: User?,
    val content: Content?
)
