package ai.evmeto.android.sdk

import kotlinx.serialization.Serializable

/**
 * Optional content context attached to ad requests.
 *
 * @param seriesName Name of the show/series (optional)
 * @param episodeNumber Episode number (optional)
 * @param url Content URL (optional)
 */
@Serializable
data class EvmetoContentContext(
    val seriesName: String? = null,
    val episodeNumber: Int? = null,
    val url: String? = null
)
