package ai.evmeto.device

import kotlinx.serialization.Serializable

/**
 * Error report emitted by the SDK. Only [code], [stage], [msg] and [ts] are required; the other
 * fields default to null and are left out of the encoded form when null.
 */
@Serializable
internal data class ErrorPayload(
    val bid: String? = null,
    val code: String,
    val stage: String,
    val msg: String,
    val http: Int? = null,
    val url: String? = null,
    val ad_unit_id: String? = null,
    val ts: Long,
    val app: AppInfo? = null,
    val device: DeviceInfo? = null,
)
