/*
 * Converts ContentExt to and from kotlinx.serialization structures with two optional elements: a
 * nullable Long playback time at index 0 and a nullable String episode URL at index 1. The
 * descriptor fixes those indices, and childSerializers, serialize and deserialize must all keep
 * the same order. Deserialization reads both elements in order when the decoder allows sequential
 * decoding. Otherwise it loops on element indices until the decoder reports it is done, and any
 * absent element stays null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/** Serializer for [ContentExt]. */
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
object ContentExtSerializer : kotlinx.serialization.internal.GeneratedSerializer<ContentExt> {
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.ContentExt", this, 2).apply {
            // Both elements are marked optional, so a missing key gives null instead of a
            // missing-field error.
            addElement("current_playback_time", true)
            addElement("episode_url", true)
        }

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        Long.serializer().nullable,
        String.serializer().nullable,
    )

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ContentExt) {
        val desc = descriptor
        val composite = encoder.beginStructure(desc)
        writeSelf(value, composite, desc)
        composite.endStructure(desc)
    }

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ContentExt {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        var pos: Long? = null
        var url: String? = null
        if (input.decodeSequentially()) {
            pos = input.decodeNullableSerializableElement(desc, 0, Long.serializer(), null)
            url = input.decodeNullableSerializableElement(desc, 1, String.serializer(), null)
        } else {
            var loop = true
            while (loop) {
                when (val index = input.decodeElementIndex(desc)) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> loop = false
                    // The current value is passed in, so a repeated key reaches the decoder with
                    // the earlier result, and any index other than 0 or 1 throws.
                    0 -> pos = input.decodeNullableSerializableElement(desc, 0, Long.serializer(), pos)
                    1 -> url = input.decodeNullableSerializableElement(desc, 1, String.serializer(), url)
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        return ContentExt(
            current_playback_time = pos,
            episode_url = url,
        )
    }
}
