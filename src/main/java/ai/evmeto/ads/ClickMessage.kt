/*
 * Describes one ad click as a serializable record: bid and click identifiers, playback second,
 * click context and target, device, app, user and the raw ad JSON. A serializer object delegates
 * to the generated one.
 */
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The SerialName fixes the descriptor's serial name, which polymorphic encoding writes as the type
 * discriminator. type defaults to Click, and both nullable strings default to null.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.ClickMessage")
data class ClickMessage(
    val timestamp: Long,
    val bid_id: String,
    val click_id: String,
    val ad_playback_second: Int,
    val click_context: String,
    val clicked_target: String,
    val click_event: String? = null,
    val target_url: String? = null,
    val device: DeviceInfo,
    val app: AppInfo,
    val ad_object: JsonElement,
    val user: User?,
    val type: String = "Click",
)

/** The Java companion's name for the serializer of [ClickMessage]. */
internal object ClickMessageSerializer : KSerializer<ClickMessage> by ClickMessage.serializer()
