/*
 * Converts EvmetoContentContext to and from a three-element structure of nullable fields:
 * seriesName (String), episodeNumber (Int) and url (String). Serializing opens a structure, has
 * EvmetoContentContext.writeSelf write the fields, then closes it. Deserializing reads the
 * elements either in fixed order or by index, records which ones appeared, and passes that record
 * as a bit mask to the constructor so that absent fields keep their defaults.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoContentContext
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/** Generated Serializer Type for EvmetoContentContext. */
@OptIn(InternalSerializationApi::class)
object EvmetoContentContextSerializer : GeneratedSerializer<EvmetoContentContext> {
    /**
     * All three elements are marked optional, so input may omit any key; their order fixes the
     * indices 0, 1 and 2 used in deserialize and the mask bits 1, 2 and 4.
     */
    override final val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.EvmetoContentContext", this, 3).also { pgsd ->
            pgsd.addElement("seriesName", true)
            pgsd.addElement("episodeNumber", true)
            pgsd.addElement("url", true)
        }

    /**
     * The order here must match the descriptor's element indices, because formats pair each child
     * serializer with the element at the same position.
     */
    override final fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer().nullable, Int.serializer().nullable, String.serializer().nullable)

    override final fun serialize(encoder: Encoder, value: EvmetoContentContext) {
        val descriptor = EvmetoContentContextSerializer.descriptor
        val output = encoder.beginStructure(descriptor)

        // endStructure must follow writeSelf so the encoder can close the structure it opened.
        EvmetoContentContext.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override final fun deserialize(decoder: Decoder): EvmetoContentContext {
        val descriptor = EvmetoContentContextSerializer.descriptor
        val input = decoder.beginStructure(descriptor)
        // Each set_ flag starts false and turns true only when its element is actually read, which
        // keeps an explicit null apart from a missing key.
        var set_seriesName = false
        var local_seriesName: String? = null
        var set_episodeNumber = false
        var local_episodeNumber: Int? = null
        var set_url = false
        var local_url: String? = null

        // When the format promises every element in declaration order, each is read once by fixed
        // index with no index lookup.
        if (input.decodeSequentially()) {
            local_seriesName = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), local_seriesName)
            set_seriesName = true
            local_episodeNumber = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), local_episodeNumber)
            set_episodeNumber = true
            local_url = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local_url)
            set_url = true
        } else
            decodeLoop@ while (true) {
                // decodeElementIndex returns -1 when the structure is finished; an index other
                // than 0, 1 or 2 throws UnknownFieldException.
                when (val decoded_index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@decodeLoop
                    0 -> {
                        local_seriesName = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), local_seriesName)
                        set_seriesName = true
                    }
                    1 -> {
                        local_episodeNumber = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), local_episodeNumber)
                        set_episodeNumber = true
                    }
                    2 -> {
                        local_url = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local_url)
                        set_url = true
                    }
                    else -> throw UnknownFieldException(decoded_index)
                }            }

        // The structure is closed only after every present element has been consumed.
        input.endStructure(descriptor)

        // bit mask of the fields present in the input; absent fields keep their defaults
        val seen = (if (set_seriesName) 1 else 0) or (if (set_episodeNumber) 2 else 0) or (if (set_url) 4 else 0)
        // For example, input with only seriesName and url gives a mask of 1 or 4 = 5, so
        // episodeNumber keeps its default.
        return EvmetoContentContext(seen, local_seriesName, local_episodeNumber, local_url, null)
    }
}
