package ai.evmeto.ads.openrtb

import ai.evmeto.ads.ContentExt
import kotlinx.serialization.Serializable

/**
 * Content object
 *
 * @property id Unique ID of the content
 * @property episode Sequence number of episode in the series
 * @property title Title of the content
 * @property series Name of the series that this content belongs to
 * @property genre Genre of the content
 * @property len Length of the content
 * @property language Language code of the content
 * @property url The URL for the current media
 * @property ext Content extension
 */
@Serializable(with = ContentSerializer::class)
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

/** AdRequestFactory's name for the OpenRTB [Content]. */
typealias ContentInfo = Content
