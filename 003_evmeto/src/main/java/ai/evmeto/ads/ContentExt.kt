package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Property names are the keys as written; missing keys decode to null.
 */
@Serializable
data class ContentExt(
    val current_playback_time: Long? = null,
    val episode_url: String? = null
) {
    companion object
}
