/*
 * Serializable ad-load request whose type defaults to "AdLoadRequested"; its user and content
 * context may be null.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
data class AdLoadRequest(
    val type: String = "AdLoadRequested",
    val timestamp: Long,
    val bid_floor: Double,
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val user: AdContext?,
    val content: ContentContext?,
)
