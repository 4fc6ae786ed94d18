/*
 * Serializable click event record: bid and click ids, playback second, context, target, plus
 * device, app and ad data; type defaults to "Click".
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
internal data class ClickMessage(
    val type: String = "Click",
    val timestamp: Long,
    val bid_id: String,
    val click_id: String,
    val ad_playback_second: Int,
    val click_context: String,
    val clicked_target: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val ad_object: AdObject,
) {
    companion object
}
