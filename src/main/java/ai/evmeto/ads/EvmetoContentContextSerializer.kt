/*
 * Serializes and deserializes EvmetoContentContext as a structure of four optional, nullable
 * elements, at indexes 0 to 3: seriesName, episodeNumber, url and episodeUrl. The descriptor,
 * childSerializers, serialize and deserialize all rely on that same index order, because elements
 * are written and read by index. A change to one of them must be made in all four. The file-level
 * suppression lets the object implement the library's internal GeneratedSerializer interface.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoContentContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object EvmetoContentContextSerializer : GeneratedSerializer<EvmetoContentContext> {
    /**
     * The serial name and element names are the keys that formats such as JSON write, so renaming
     * one changes the encoded form. isOptional lets decoding succeed when an element is absent.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ai.evmeto.android.sdk.EvmetoContentContext") {
        element("seriesName", String.serializer().nullable.descriptor, isOptional = true)
        element("episodeNumber", Int.serializer().nullable.descriptor, isOptional = true)
        element("url", String.serializer().nullable.descriptor, isOptional = true)
        element("episodeUrl", String.serializer().nullable.descriptor, isOptional = true)
    }

    /**
     * The serializers are listed in the descriptor's index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer().nullable, Int.serializer().nullable, String.serializer().nullable, String.serializer().nullable)

    /**
     * Writes only the non-null fields unless the format asks for defaults, so a context with only
     * url set encodes a single element, at index 2.
     */
    override fun serialize(encoder: Encoder, value: EvmetoContentContext) {
        val out = encoder.beginStructure(descriptor)
        // Elements still at their null default are written only when the format asks for defaults.
        if (out.shouldEncodeElementDefault(descriptor, 0) || value.seriesName != null) {
            out.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.seriesName)
        }
        if (out.shouldEncodeElementDefault(descriptor, 1) || value.episodeNumber != null) {
            out.encodeNullableSerializableElement(descriptor, 1, Int.serializer(), value.episodeNumber)
        }
        if (out.shouldEncodeElementDefault(descriptor, 2) || value.url != null) {
            out.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.url)
        }
        if (out.shouldEncodeElementDefault(descriptor, 3) || value.episodeUrl != null) {
            out.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.episodeUrl)
        }
        out.endStructure(descriptor)
    }

    /**
     * Every field starts at null, so an element missing from the input stays null.
     */
    override fun deserialize(decoder: Decoder): EvmetoContentContext {
        val inp = decoder.beginStructure(descriptor)
        var seriesName: String? = null
        var episodeNumber: Int? = null
        var url: String? = null
        var episodeUrl: String? = null
        if (inp.decodeSequentially()) {
            // Formats that decode in order skip the index loop.
            seriesName = inp.decodeNullableSerializableElement(descriptor, 0, String.serializer(), seriesName)
            episodeNumber = inp.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), episodeNumber)
            url = inp.decodeNullableSerializableElement(descriptor, 2, String.serializer(), url)
            episodeUrl = inp.decodeNullableSerializableElement(descriptor, 3, String.serializer(), episodeUrl)
        } else {
            loop@ while (true) {
                // Elements may arrive in any order. A repeated element overwrites the earlier
                // value, and an index above 3 throws UnknownFieldException.
                when (val index = inp.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> seriesName = inp.decodeNullableSerializableElement(descriptor, 0, String.serializer(), seriesName)
                    1 -> episodeNumber = inp.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), episodeNumber)
                    2 -> url = inp.decodeNullableSerializableElement(descriptor, 2, String.serializer(), url)
                    3 -> episodeUrl = inp.decodeNullableSerializableElement(descriptor, 3, String.serializer(), episodeUrl)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed only after every element has been read, before the object is
        // built.
        inp.endStructure(descriptor)
        // The constructor arguments are passed by position, in element order.
        return EvmetoContentContext(seriesName, episodeNumber, url, episodeUrl)
    }
}
