/*
 * Encodes and decodes Content as three optional elements: series_name, episode_number and url.
 * Encoding goes through Content.writeSelf, which skips null fields unless defaults are encoded.
 * Decoding collects whichever elements arrive, in declaration order or by index. It then passes
 * them with a presence mask to Content's decoding constructor, and any element absent from the
 * input stays null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ContentSerializer : GeneratedSerializer<Content> {
    /**
     * Indexes 0 to 2 must match childSerializers, writeSelf and deserialize. Because all three are
     * optional, {} decodes to Content(null, null, null).
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.Content", this, 3).also {
        it.addElement("series_name", true)
        it.addElement("episode_number", true)
        it.addElement("url", true)
    }
    
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer.nullable,
            IntSerializer.nullable,
            StringSerializer.nullable
        )
    }

    override fun serialize(encoder: Encoder, value: Content) {
        // writeSelf only writes the elements, so the structure is opened here and closed after it.
        val composite = encoder.beginStructure(this.descriptor)
        Content.writeSelf(value, composite, descriptor)
        composite.endStructure(this.descriptor)
    }

    override fun deserialize(decoder: Decoder): Content {
        val composite = decoder.beginStructure(descriptor)
        // Bit mask of the elements present in the input
        var seen = 0
        var seriesName: String? = null
        var episodeNumber: Int? = null
        var url: String? = null

        // In sequential mode all three elements are read in order, and each previous value passed
        // in is still null.
        if (composite.decodeSequentially()) {
            seriesName = composite.decodeNullableSerializableElement(descriptor, 0, StringSerializer, seriesName)
            episodeNumber = composite.decodeNullableSerializableElement(descriptor, 1, IntSerializer, episodeNumber)
            url = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, url)
            seen = 7
        } else {
            // The loop ends on DECODE_DONE, and an index outside 0 to 2 throws
            // UnknownFieldException. For example, {"url":"u"} leaves seen at 4 and the other two
            // fields null.
            var flag = true
            while (flag) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> flag = false
                    0 -> {
                        seriesName = composite.decodeNullableSerializableElement(descriptor, 0, StringSerializer, seriesName)
                        seen = seen or 1
                    }
                    1 -> {
                        episodeNumber = composite.decodeNullableSerializableElement(descriptor, 1, IntSerializer, episodeNumber)
                        seen = seen or 2
                    }
                    2 -> {
                        url = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, url)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        composite.endStructure(descriptor)
        // The decoding constructor ignores the mask and the null marker and calls the primary
        // constructor with the three values.
        return Content(seen, seriesName, episodeNumber, url, null)
    }
}
