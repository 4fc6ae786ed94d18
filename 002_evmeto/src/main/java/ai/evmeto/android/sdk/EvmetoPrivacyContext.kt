/*
 * Serializable value carrying a single email string as privacy context.
 */
package ai.evmeto.android.sdk

import kotlinx.serialization.Serializable

@Serializable
data class EvmetoPrivacyContext(
    val email: String
)
