/*
 * Encodes and decodes App as a structure of five optional elements: four strings and a nested
 * Content. serialize wraps App.writeSelf in begin and end calls on the structure. deserialize
 * reads the elements that are present, records each one in a bitmask, and passes the mask with the
 * values to App's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads.openrtb

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for App. Descriptor element order sets the index and seen bit used below; keep
 * the three in step.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object AppSerializer : GeneratedSerializer<App> {
    /**
     * The count 5 matches the five addElement calls. true marks each element optional, so any of
     * them may be missing from the input.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.openrtb.App",
        this,
        5).apply {
        addElement("id", true)
        addElement("name", true)
        addElement("bundle", true)
        addElement("ver", true)
        addElement("content", true)
    }

    /**
     * Same order as the descriptor, so index 4 is the nullable Content serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        ContentSerializer.nullable,
    )

    /**
     * App.writeSelf decides which elements are written; this method only opens and closes the
     * structure around it.
     */
    override fun serialize(encoder: Encoder, value: App) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        value.writeSelf(output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): App {
        val desc = descriptor
        val input = decoder.beginStructure(desc)

        // Bit n is set once element n has been read; absent elements keep their defaults.
        var seen = 0
        var id: String? = null
        var name: String? = null
        var bundle: String? = null
        var ver: String? = null
        var content: Content? = null

        // Sequential decoding reads all five elements in order, so seen is set to 31, binary
        // 11111, marking every element as read.
        if (input.decodeSequentially()) {
            id = input.decodeNullableSerializableElement(desc, 0, String.serializer(), id)
            name = input.decodeNullableSerializableElement(desc, 1, String.serializer(), name)
            bundle = input.decodeNullableSerializableElement(desc, 2, String.serializer(), bundle)
            ver = input.decodeNullableSerializableElement(desc, 3, String.serializer(), ver)
            content = input.decodeNullableSerializableElement(desc, 4, ContentSerializer, content)
            seen = 31
        } else {
            while (true) {
                // Each index n sets bit 1 shl n, giving 1, 2, 4, 8 and 0x10. Input holding only
                // name and content gives 2 or 16 = 18, leaving id, bundle and ver unmarked. An
                // unknown index throws UnknownFieldException.
                when (val i = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        id = input.decodeNullableSerializableElement(desc, 0, String.serializer(), id)
                        seen = seen or 1
                    }
                    1 -> {
                        name = input.decodeNullableSerializableElement(desc, 1, String.serializer(), name)
                        seen = seen or 2
                    }
                    2 -> {
                        bundle = input.decodeNullableSerializableElement(desc, 2, String.serializer(), bundle)
                        seen = seen or 4
                    }
                    3 -> {
                        ver = input.decodeNullableSerializableElement(desc, 3, String.serializer(), ver)
                        seen = seen or 8
                    }
                    4 -> {
                        content = input.decodeNullableSerializableElement(desc, 4, ContentSerializer, content)
                        seen = seen or 0x10
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        // Reached only after the loop ends on DECODE_DONE; an exception while reading an element
        // skips this call.
        input.endStructure(desc)

        // The bitmask travels with the five decoded values; the last argument is passed as null.
        return App(seen, id, name, bundle, ver, content, null)
    }
}
