/*
 * Converts OpenRtbRegs to and from a kotlinx.serialization structure with three optional elements:
 * coppa, gdpr and us_privacy. Serializing hands element writing to OpenRtbRegs.writeSelf.
 * Deserializing reads the elements either in fixed order or by index, records which indices
 * appeared in a bit mask, and passes that mask to the OpenRtbRegs constructor. The suppression
 * permits use of the library's internal serializer classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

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

object RegsSerializer : GeneratedSerializer<OpenRtbRegs> {
    /**
     * Each element is marked optional, so input lacking any of them still decodes. The order of
     * the addElement calls fixes indices 0–2 used below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.Regs", this, 3).apply {
        addElement("coppa", true)
        addElement("gdpr", true)
        addElement("us_privacy", true)
    }

    /**
     * The array must follow the descriptor's index order, and every entry is nullable so null
     * values can be encoded.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(IntSerializer.nullable, IntSerializer.nullable, StringSerializer.nullable)

    override fun serialize(encoder: Encoder, value: OpenRtbRegs) {
        val output = encoder.beginStructure(descriptor)
        OpenRtbRegs.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OpenRtbRegs {
        val input = decoder.beginStructure(descriptor)
        var coppa: Int? = null
        var gdpr: Int? = null
        var usPrivacy: String? = null
        // Bit set of the element indices that were decoded
        var mask = 0
        // In sequential mode the format delivers all three elements in order, so every bit is set.
        if (input.decodeSequentially()) {
            coppa = input.decodeNullableSerializableElement(descriptor, 0, IntSerializer, coppa)
            gdpr = input.decodeNullableSerializableElement(descriptor, 1, IntSerializer, gdpr)
            usPrivacy = input.decodeNullableSerializableElement(descriptor, 2, StringSerializer, usPrivacy)
            mask = 0b111
        } else {
            // Elements can come in any order or be absent. For example, input holding only gdpr
            // and us_privacy yields mask 0b110 (6).
            loop@ while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> { coppa = input.decodeNullableSerializableElement(descriptor, 0, IntSerializer, coppa); mask = mask or 0b001 }
                    1 -> { gdpr = input.decodeNullableSerializableElement(descriptor, 1, IntSerializer, gdpr); mask = mask or 0b010 }
                    2 -> { usPrivacy = input.decodeNullableSerializableElement(descriptor, 2, StringSerializer, usPrivacy); mask = mask or 0b100 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return OpenRtbRegs(mask, coppa, gdpr, usPrivacy, null)
    }
}
