/*
 * Declares ContentExt, which has two nullable fields that default to null, and a helper that
 * writes its non-null fields into an open structure by element index.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Serialization goes through ContentExtSerializer. writeSelf expects desc to list
 * current_playback_time at index 0 and episode_url at index 1.
 */
@Serializable(with = ContentExtSerializer::class)
data class ContentExt(
    val current_playback_time: Long? = null,
    val episode_url: String? = null
) {
    companion object
}

/** Writes the non-null fields of [self], or every field when the format encodes defaults. */
internal fun writeSelf(self: ContentExt, output: CompositeEncoder, desc: SerialDescriptor) {
    if (output.shouldEncodeElementDefault(desc, 0) || self.current_playback_time != null) output.encodeNullableSerializableElement(desc, 0, Long.serializer(), self.current_playback_time)
    if (output.shouldEncodeElementDefault(desc, 1) || self.episode_url != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), self.episode_url)
}
