/*
 * Serializable user record holding an optional hashed email, null by default.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val hashed_email: String? = null
)
