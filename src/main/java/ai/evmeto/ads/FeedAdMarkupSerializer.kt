/*
 * Converts FeedAdMarkup to and from kotlinx.serialization formats through a descriptor of ten
 * elements, indexed 0 to 9 in the order they are added. Serializing opens a structure, lets
 * FeedAdMarkup.writeSelf write the elements and then closes it. Deserializing reads every element
 * in order or by index, sets bit 1 shl index in a seen mask for each element read, and passes that
 * mask with the collected values to a FeedAdMarkup constructor. The descriptor, childSerializers,
 * writeSelf and the when branches below must all agree on the same index for each field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object FeedAdMarkupSerializer : GeneratedSerializer<FeedAdMarkup> {
    /**
     * The second addElement argument marks an element optional, meaning input may leave it out;
     * the serial name and element names are what formats read and write.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.FeedAdMarkup", this, 10
    ).apply {
        addElement("image_url", false)
        addElement("title", false)
        addElement("price", false)
        addElement("original_price", true)
        addElement("cta_text", false)
        addElement("cta_url", false)
        addElement("position_gravity", true)
        addElement("position_offset_y_dp", true)
        addElement("material_url", true)
        addElement("material_type", true)
    }

    /**
     * One serializer per index, nullable where the field may hold null; index 9 is non-nullable
     * here, to match its decodeStringElement reads.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        return arrayOf(
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer.nullable,
            stringSerializer,
            stringSerializer,
            stringSerializer.nullable,
            Int.serializer().nullable,
            stringSerializer.nullable,
            stringSerializer,
        )
    }

    override fun serialize(encoder: Encoder, value: FeedAdMarkup) {
        val compositeOutput: CompositeEncoder = encoder.beginStructure(descriptor)
        FeedAdMarkup.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FeedAdMarkup {
        val descriptor_1: SerialDescriptor = descriptor
        var decoding = true
        // Bit values: image_url 1, title 2, price 4, original_price 0x8, up to material_type
        // 0x200; all ten together give 1023 (0x3FF).
        var seen = 0
        // Each value starts as null, so for a nullable element that is never read, the missing
        // seen bit is what separates it from an explicit null.
        var imageUrl: String? = null
        var title: String? = null
        var price: String? = null
        var originalPrice: String? = null
        var ctaText: String? = null
        var ctaUrl: String? = null
        var positionGravity: String? = null
        var positionOffsetYDp: Int? = null
        var materialUrl: String? = null
        var materialType: String? = null
        val compositeInput: CompositeDecoder = decoder.beginStructure(descriptor_1)
        // Sequential mode: the decoder states that it supplies every element in index order, so
        // each one is read once without asking for an index.
        if (compositeInput.decodeSequentially()) {
            imageUrl = compositeInput.decodeStringElement(descriptor_1, 0)
            title = compositeInput.decodeStringElement(descriptor_1, 1)
            price = compositeInput.decodeStringElement(descriptor_1, 2)
            originalPrice = compositeInput.decodeNullableSerializableElement(
                descriptor_1, 3,
                String.serializer(), originalPrice,
            )
            ctaText = compositeInput.decodeStringElement(descriptor_1, 4)
            ctaUrl = compositeInput.decodeStringElement(descriptor_1, 5)
            positionGravity = compositeInput.decodeNullableSerializableElement(
                descriptor_1, 6,
                String.serializer(), positionGravity,
            )
            positionOffsetYDp = compositeInput.decodeNullableSerializableElement(
                descriptor_1, 7,
                Int.serializer(), positionOffsetYDp,
            )
            materialUrl = compositeInput.decodeNullableSerializableElement(
                descriptor_1, 8,
                String.serializer(), materialUrl,
            )
            materialType = compositeInput.decodeStringElement(descriptor_1, 9)
            // Every index was read above, so all ten bits are set at once.
            seen = 1023
        } else {
            // Index mode: elements may arrive in any order or be absent; the loop ends on
            // DECODE_DONE, and an index outside 0 to 9 raises UnknownFieldException. A repeated
            // key is decoded again and replaces the earlier value, while the OR leaves its bit
            // unchanged.
            while (decoding) {
                val decodeElementIndex = compositeInput.decodeElementIndex(descriptor_1)
                when (decodeElementIndex) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        imageUrl = compositeInput.decodeStringElement(descriptor_1, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        title = compositeInput.decodeStringElement(descriptor_1, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        price = compositeInput.decodeStringElement(descriptor_1, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        originalPrice = compositeInput.decodeNullableSerializableElement(
                            descriptor_1, 3,
                            String.serializer(), originalPrice,
                        )
                        // Example: input with only image_url, title and original_price ends with
                        // seen = 1 or 2 or 0x8 = 11.
                        seen = seen or 0x8
                    }
                    4 -> {
                        ctaText = compositeInput.decodeStringElement(descriptor_1, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        ctaUrl = compositeInput.decodeStringElement(descriptor_1, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        positionGravity = compositeInput.decodeNullableSerializableElement(
                            descriptor_1, 6,
                            String.serializer(), positionGravity,
                        )
                        seen = seen or 0x40
                    }
                    7 -> {
                        positionOffsetYDp = compositeInput.decodeNullableSerializableElement(
                            descriptor_1, 7,
                            Int.serializer(), positionOffsetYDp,
                        )
                        seen = seen or 0x80
                    }
                    8 -> {
                        materialUrl = compositeInput.decodeNullableSerializableElement(
                            descriptor_1, 8,
                            String.serializer(), materialUrl,
                        )
                        seen = seen or 0x100
                    }
                    9 -> {
                        materialType = compositeInput.decodeStringElement(descriptor_1, 9)
                        seen = seen or 0x200
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        // endStructure has to come after all the reads and before the object is built, so the
        // decoder can finish the structure it opened.
        compositeInput.endStructure(descriptor_1)
        // The mask comes first, then the values in index order, then a null for the constructor's
        // last parameter.
        return FeedAdMarkup(seen, imageUrl, title, price, originalPrice, ctaText, ctaUrl, positionGravity, positionOffsetYDp, materialUrl, materialType, null)
    }

    /**
     * FeedAdMarkup is used without type arguments, so this adds nothing to the inherited default.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }
}
