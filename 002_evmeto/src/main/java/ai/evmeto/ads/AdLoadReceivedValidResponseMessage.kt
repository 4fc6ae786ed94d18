/*
 * Serializable event for a valid ad-load response, bundling bid floor and id, ad unit, device,
 * app, and optional user and content context.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
data class AdLoadReceivedValidResponseMessage(
    val type: String = "AdLoadReceivedValidResponse",
    val timestamp: Long,
    val bid_floor: Double,
    val bid_id: String,
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val user: AdContext?,
    val content: ContentContext?
)
