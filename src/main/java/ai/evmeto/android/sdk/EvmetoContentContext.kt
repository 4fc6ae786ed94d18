package ai.evmeto.android.sdk

import ai.evmeto.ads.EvmetoContentContextSerializer
import kotlinx.serialization.Serializable

/**
 * Optional content context attached to ad requests.
 *
 * Every field is optional, and with no SerialName the JSON keys match the property names.
 *
 * @param seriesName Name of the show/series (optional)
 * @param episodeNumber Episode number (optional)
 * @param url Content URL (optional)
 * @param episodeUrl URL of the current episode (optional)
 */
@Serializable(with = EvmetoContentContextSerializer::class)
data class EvmetoContentContext(
    val seriesName: String? = null,
    val episodeNumber: Int? = null,
    val url: String? = null,
    val episodeUrl: String? = null,
)
