package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Because "type" has a default, input may omit it. Whether it is written on output depends on the
 * format's encodeDefaults setting.
 */
@Serializable
internal data class AdLoadReceivedValidResponseMessage(
    val type: String = "AdLoadReceivedValidResponse",
    val timestamp: Long,
    val bid_floor: Double,
    val response_id: String?,
    val ad_unit_id: String,
    @Serializable(with = DeviceInfoSerializer::class)
    val device: DeviceInfo,
    @Serializable(with = AppInfoSerializer::class)
    val app: AppInfo,
    val ad_object: JsonElement,
    @Serializable(with = UserSerializer::class)
    val user: User?,
    @Serializable(with = ContentSerializer::class)
    val content: Content?,
)
