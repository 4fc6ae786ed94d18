package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless code, stage, msg and ts are present.
 */
@Serializable
data class ErrorPayload(
    val bid: String? = null,
    val code: String,
    val stage: String,
    val msg: String,
    val http: Int? = null,
    val url: String? = null,
    val ad_unit_id: String? = null,
    val ts: Long,
    val app: App? = null,
    val device: ai.evmeto.ads.Device? = null
)
