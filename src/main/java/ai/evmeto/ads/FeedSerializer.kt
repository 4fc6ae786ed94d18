/*
 * Converts Feed, a pair of Int elements w and h, to and from kotlinx.serialization formats.
 * serialize wraps Feed.writeSelf in one structure. deserialize reads both ints either in fixed
 * order or by index, then passes them to the constructor with a bitmask of the elements actually
 * read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Serializer for [Feed]; bit i of the mask passed to the constructor marks element i as read.
 */
@OptIn(InternalSerializationApi::class)
public object FeedSerializer : GeneratedSerializer<Feed> {
    /**
     * Index 0 is w and index 1 is h. Neither element is optional, and childSerializers must list
     * its Int serializers in the same order.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.Feed") {
        element("w", Int.serializer().descriptor)
        element("h", Int.serializer().descriptor)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Int.serializer(),
        Int.serializer()
    )

    override fun serialize(encoder: Encoder, value: Feed) {
        val compositeOutput = encoder.beginStructure(descriptor)
        Feed.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Feed {
        // w and h start at 0, so by value alone a missing element looks like a real 0, and only
        // seen tells them apart. For example, input with just h = 50 gives w = 0, h = 50 and seen
        // = 0b10, which is 2.
        var seen = 0
        var w: Int = 0
        var h: Int = 0
        val compositeInput = decoder.beginStructure(descriptor)
        // In sequential mode both ints are read in order, and seen always ends as 0b11, which is
        // 3.
        if (compositeInput.decodeSequentially()) {
            w = compositeInput.decodeIntElement(descriptor, 0)
            seen = seen or 0b1
            h = compositeInput.decodeIntElement(descriptor, 1)
            seen = seen or 0b10
        } else {
            while (true) {
                // Any index other than 0, 1 or DECODE_DONE throws UnknownFieldException, and a
                // repeated w or h replaces the earlier value.
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    0 -> {
                        w = compositeInput.decodeIntElement(descriptor, 0)
                        seen = seen or 0b1
                    }
                    1 -> {
                        h = compositeInput.decodeIntElement(descriptor, 1)
                        seen = seen or 0b10
                    }
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed after both reads and before Feed is built.
        compositeInput.endStructure(descriptor)
        return Feed(
            seen = seen,
            w = w,
            h = h,
        )
    }
}
