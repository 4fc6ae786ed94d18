package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Only id is required. Every other field defaults to null when absent.
 */
@Serializable
data class Imp(
    val id: String,
    val tagid: String? = null,
    val bidfloor: Double? = null,
    val bidfloorcur: String? = null,
    val secure: Int? = null,
    val displaymanager: String? = null,
    val displaymanagerver: String? = null,
    val custom: CustomExt? = null,
)
