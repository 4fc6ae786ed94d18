/*
 * Serializable pairing of an idfv string with an AdObject.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileUpdateRequest(
    val idfv: String,
    val ad_object: AdObject
)
