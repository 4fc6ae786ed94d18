@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * @param series_name Series name for applicable video content.
 * @param episode_number Episode number for applicable video content.
 * @param url Content URL.
 */
@Serializable(with = ContentSerializer::class)
data class Content (
    val series_name: String? = null,
    val episode_number: Int? = null,
    val url: String? = null
)
{
    /**
     * Holds the writer that ContentSerializer calls.
     */
    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: Content, output: CompositeEncoder, desc: SerialDescriptor) {
            if (output.shouldEncodeElementDefault(desc, 0) || self.series_name != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.series_name)
            if (output.shouldEncodeElementDefault(desc, 1) || self.episode_number != null) output.encodeNullableSerializableElement(desc, 1, Int.serializer(), self.episode_number)
            if (output.shouldEncodeElementDefault(desc, 2) || self.url != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), self.url)
        }
    }

    /** Decoding constructor for [ContentSerializer]; every element is optional. */
    internal constructor(seen: Int, series_name: String?, episode_number: Int?, url: String?, marker: SerializationConstructorMarker?) :
        this(series_name, episode_number, url)
}
