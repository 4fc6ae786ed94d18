/*
 * Converts Banner to and from a structure of two int elements, w at index 0 and h at index 1.
 * Serialization brackets Banner.writeSelf between beginStructure and endStructure. Deserialization
 * either reads both ints in order or loops over element indices, recording which ones arrived. The
 * file-level suppression lets it use the kotlinx.serialization.internal types it imports.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object BannerSerializer : GeneratedSerializer<Banner> {
    /**
     * Element indices 0 and 1 come from the order of addElement calls, and the decode branches
     * below rely on that order.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.Banner", this, 2).apply {
            addElement("w", isOptional = false)
            addElement("h", isOptional = false)
        }

    /**
     * One serializer per descriptor element, in the same order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(IntSerializer, IntSerializer)

    override fun serialize(encoder: Encoder, obj: Banner) {
        val output = encoder.beginStructure(descriptor)
        Banner.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Banner {
        val input = decoder.beginStructure(descriptor)
        // bits records which fields were read: 1 for w, 2 for h, 3 for both. Unread fields stay 0.
        var bits = 0
        // A field that never arrives keeps the value 0.
        var w = 0
        var h = 0

        // The sequential path reads both ints in order and assumes both are present.
        if (input.decodeSequentially()) {
            w = input.decodeIntElement(descriptor, 0)
            h = input.decodeIntElement(descriptor, 1)
            bits = 3
        } else {
            var reading = true
            while (reading) {
                when (val i = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    // For input holding only h = 50, w stays 0 and bits ends as 2.
                    0 -> { w = input.decodeIntElement(descriptor, 0); bits = bits or 1 }
                    1 -> { h = input.decodeIntElement(descriptor, 1); bits = bits or 2 }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        // Runs after either path and before the Banner is built.
        input.endStructure(descriptor)
        // The seen-field mask is passed along with the values.
        return Banner(bits, w, h, null)
    }
}
