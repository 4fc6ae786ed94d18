package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable
data class Geo(
    val lat: Double? = null,
    val lon: Double? = null,
    val type: Int? = null,
    val country: String? = null,
    val city: String? = null,
)
