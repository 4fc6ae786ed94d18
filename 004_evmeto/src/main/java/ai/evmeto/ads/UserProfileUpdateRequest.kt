package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names are the JSON keys; ad_object holds arbitrary JSON and user may be null.
 */
@Serializable
data class UserProfileUpdateRequest(
    val adid: String,
    val ad_object: JsonElement,
    val user: User?
)
