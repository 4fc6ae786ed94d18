/*
 * Reads and writes SeatBid as a structure with one required element, "bid". Writing runs
 * SeatBid.writeSelf inside encodeStructure, which opens and closes the structure around it.
 * Reading collects the list and a presence bitmask, then passes both to SeatBid's decoding
 * constructor, which checks the mask and drops null entries.
 */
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
     * SeatBid.writeSelf and deserialize both address the serial name and the single index 0; false
     * marks "bid" as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.SeatBid", this, 1).apply {
        addElement("bid", false)
    }
    override fun serialize(encoder: Encoder, value: SeatBid) {
        encoder.encodeStructure(descriptor) {
            SeatBid.writeSelf(value, this, descriptor)
        }
    }
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): SeatBid {
        return decoder.decodeStructure(descriptor) {
            var bid: List<Bid?>? = null
            var seen: Int = 0
            var marker: SerializationConstructorMarker? = null
            val serializers = SeatBid.childSerializers
            // Sequential formats deliver elements in descriptor order without indexes, so the one
            // element is read directly and its bit is set.
            if (decodeSequentially()) {
                bid = decodeSerializableElement(descriptor, 0,
                    serializers[0].value as DeserializationStrategy<List<Bid?>>, bid)
                seen = seen or 1
            } else
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    // Any index other than 0 throws UnknownFieldException. If "bid" never arrives,
                    // seen stays 0 and the constructor's check on bit 0 finds it missing.
                    when (index) {
                        0 -> {
                            bid = decodeSerializableElement(descriptor, 0,
                                serializers[0].value as DeserializationStrategy<List<Bid?>>, bid)
                            seen = seen or 1
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            // marker is never assigned, so the constructor gets null. A decoded list [b1, null,
            // b2] ends as bid = [b1, b2].
            SeatBid(seen, bid, marker)
        }
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            SeatBid.childSerializers[0].value
        )
    }
}
