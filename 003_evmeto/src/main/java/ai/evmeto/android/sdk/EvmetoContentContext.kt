package ai.evmeto.android.sdk

import kotlinx.serialization.Serializable

/**
 * Every field is optional, and with no SerialName the JSON keys match the property names.
 */
@Serializable
data class EvmetoContentContext(
    val seriesName: String? = null,
    val episodeNumber: Int? = null,
    val url: String? = null,
    val episodeUrl: String? = null,
)
