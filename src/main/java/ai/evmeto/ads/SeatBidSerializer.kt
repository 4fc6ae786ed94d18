@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
package ai.evmeto.ads

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker

internal object SeatBidSerializer : GeneratedSerializer<SeatBid> {
    /**
     * One required element, "bid", at index 0.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.SeatBid", this, 1).apply {
        addElement("bid", false)
    }
    override fun serialize(encoder: Encoder, value: SeatBid) {
        encoder.encodeStructure(descriptor) {
            SeatBid.writeSelf(value, this, descriptor)
        }
    }
    /**
     * The cast is unchecked; element 0's serializer must decode List<Bid?>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): SeatBid {
        return decoder.decodeStructure(descriptor) {
            var `field$0`: List<Bid?>? = null
            var `bitMask$0`: Int = 0
            var `field$1`: SerializationConstructorMarker? = null
            // Read once and shared by both decoding paths.
            val `data$field$0$metadata$bid` = SeatBid.childSerializers
            if (decodeSequentially()) {
                `field$0` = decodeSerializableElement(descriptor, 0,
                    `data$field$0$metadata$bid`[0].value as DeserializationStrategy<List<Bid?>>, `field$0`)
                `bitMask$0` = `bitMask$0` or 1
            } else
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    when (index) {
                        0 -> {
                            // If "bid" appears twice, the earlier list is passed as the previous
                            // value.
                            `field$0` = decodeSerializableElement(descriptor, 0,
                                `data$field$0$metadata$bid`[0].value as DeserializationStrategy<List<Bid?>>, `field$0`)
                            `bitMask$0` = `bitMask$0` or 1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            // Mask 1 means "bid" was read; 0 means it was absent.
            SeatBid(`bitMask$0`, `field$0`, `field$1`)
        }
    }
    /**
     * Must return the same serializer that deserialize uses for index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            SeatBid.childSerializers[0].value
        )
    }
}
