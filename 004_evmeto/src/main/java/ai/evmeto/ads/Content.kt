package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * @param series_name Series name for applicable video content.
 * @param episode_number Episode number for applicable video content.
 * @param url Content URL.
 */
@Serializable
data class Content (
    val series_name: String? = null,
    val episode_number: Int? = null,
    val url: String? = null
)
{
    /**
     * Empty companion lets extensions be declared on Content.Companion.
     */
    companion object
}
