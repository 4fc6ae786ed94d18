/*
 * Serializes EvmetoPrivacyContext with kotlinx.serialization as a structure with one element,
 * email. Writing hands the field output to the class's writeSelf between beginStructure and
 * endStructure. Reading accepts both sequential and indexed decoding, stops at DECODE_DONE and
 * rejects any index other than 0. The result comes from the constructor that takes a seen-bits
 * mask, the email and a third argument passed as null.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoPrivacyContext

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * kotlinx.serialization serializer for EvmetoPrivacyContext
 */
object PrivacyContextSerializer : GeneratedSerializer<EvmetoPrivacyContext> {
    /**
     * The name and element order must match what writeSelf and both decoders use, since element 0
     * is the email in both directions.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.EvmetoPrivacyContext", this, 1
    ).apply {
        addElement("email", isOptional = false)
    }

    override fun serialize(encoder: Encoder, value: EvmetoPrivacyContext) {
        val output = encoder.beginStructure(descriptor)
        // Fields are written by the class's own writeSelf helper, between beginning and ending
        // the structure.
        EvmetoPrivacyContext.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): EvmetoPrivacyContext {
        // Bit 0 is set once the email element has been read
        var seen0 = 0
        var email: String? = null

        val input = decoder.beginStructure(descriptor)
        // In sequential mode the format gives elements in declared order without indices, so the
        // single element is read directly.
        if (input.decodeSequentially()) {
            email = input.decodeStringElement(descriptor, 0)
            seen0 = 1
        } else {
            var decoding = true
            while (decoding) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    0 -> {
                        email = input.decodeStringElement(descriptor, 0)
                        seen0 = 1
                    }
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)

        // If the input had no email element, seen0 stays 0 and email stays null when they reach
        // the constructor.
        return EvmetoPrivacyContext(seen0, email, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // A single StringSerializer, matching the email element at index 0.
        return arrayOf(StringSerializer)
    }
}
