/*
 * Maps AdSize to and from a structure of two Int elements. Serialization opens a structure, lets
 * AdSize.writeSelf write the fields against this descriptor, then closes the structure.
 * Deserialization reads the elements either in a fixed order or by index, and records each one
 * read in a bit mask. After the structure closes, the mask rejects input that lacks either
 * element.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package ai.evmeto.ads

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for AdSize under the serial name "ai.evmeto.android.sdk.Internal.Feed". It has two
 * required Int elements, w at index 0 and h at index 1.
 */
object FeedSerializer : GeneratedSerializer<AdSize> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.Feed",
        this,
        2,
    ).apply {
        // The false flag marks w as not optional, which is the rule the mask check in deserialize
        // enforces.
        addElement("w", false)
        addElement("h", false)
    }

    /**
     * This order has to match element indices 0 and 1 in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Int.serializer(),
    )

    override fun serialize(encoder: Encoder, value: AdSize) {
        val output = encoder.beginStructure(descriptor)
        AdSize.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdSize {
        val input = decoder.beginStructure(descriptor)
        // One bit per element index that was read.
        var seen = 0
        var w = 0
        var h = 0

        // A decoder that works sequentially supplies the elements in index order without index
        // lookups, so both are read directly and the mask is set to 3 (bits 0 and 1).
        if (input.decodeSequentially()) {
            w = input.decodeIntElement(descriptor, 0)
            h = input.decodeIntElement(descriptor, 1)
            seen = 3
        } else {
            while (true) {
                // Otherwise the elements can arrive in any order. An index above 1 throws, and a
                // repeated index overwrites the earlier value.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        w = input.decodeIntElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        h = input.decodeIntElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // Both elements are required.
        if ((seen and 3) != 3) {
            // Example: input that holds only w leaves seen at 1, and 1 and 3 is 1, which is not 3,
            // so the missing h is reported from the mask.
            throwMissingFieldException(seen, 3, descriptor)
        }
        return AdSize(w, h)
    }
}
