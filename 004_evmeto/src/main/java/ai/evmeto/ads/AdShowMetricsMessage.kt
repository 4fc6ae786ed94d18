package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The default type value is written only when the Json instance is configured to encode defaults.
 */
@Serializable
data class AdShowMetricsMessage(
    val type: String = "AdShowMetrics",
    val timestamp: Long,
    val ad_response_arrived_latency: Double,
    val ad_creative_render_latency: Double,
    val ad_render_e2e_latency: Double,
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val ad_object: JsonElement,
    val user: User?,
    val content: Content?,
) {
    companion object
}
