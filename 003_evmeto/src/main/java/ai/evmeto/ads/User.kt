package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any may be absent when decoding.
 */
@Serializable
data class User(
    val id: String? = null,
    val yob: Long? = null,
    val gender: String? = null,
    val ext: UserExt? = null
)
