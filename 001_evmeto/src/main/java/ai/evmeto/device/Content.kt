/*
 * Describes one piece of content for kotlinx.serialization; every field is optional and defaults
 * to null when absent.
 */
package ai.evmeto.device

import kotlinx.serialization.Serializable

@Serializable
data class Content(
    val id: String? = null,
    val episode: Long? = null,
    val title: String? = null,
    val series: String? = null,
    val genre: String? = null,
    val len: Long? = null,
    val language: String? = null,
    val url: String? = null,
    val ext: ContentExt? = null
)
