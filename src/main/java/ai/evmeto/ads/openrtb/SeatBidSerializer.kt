/*
 * Reads and writes SeatBid with a descriptor built by buildClassSerialDescriptor, where bid at
 * index 0 is required and seat at index 1 is optional. serialize always writes the bid list and
 * writes seat only when it is set or when the format encodes defaults. deserialize reads either
 * sequentially or key by key and rejects input without bid through MissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads.openrtb

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object SeatBidSerializer : GeneratedSerializer<SeatBid> {
    // Serializer for the non-null list of bids
    private val bidListSerializer: KSerializer<List<Bid>> =
        ListSerializer(Bid.serializer())

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.openrtb.SeatBid"
    ) {
        // No isOptional here, so bid counts as required in the descriptor; the check that enforces
        // it sits at the end of deserialize.
        element("bid", bidListSerializer.descriptor)
        element("seat", String.serializer().nullable.descriptor, isOptional = true)
    }

    /**
     * Serializers in index order: the bid list, then nullable String for seat.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(bidListSerializer, String.serializer().nullable)
    }

    override fun serialize(encoder: Encoder, value: SeatBid) {
        val desc = descriptor
        val out = encoder.beginStructure(desc)
        // The list is written even when empty, e.g. {"bid":[]}.
        out.encodeSerializableElement(desc, 0, bidListSerializer, value.bid)
        // seat is optional -> written only when non-null or defaults are encoded
        if (out.shouldEncodeElementDefault(desc, 1) || value.seat != null) {
            out.encodeNullableSerializableElement(desc, 1, String.serializer(), value.seat)
        }
        out.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): SeatBid {
        val desc = descriptor
        val dec = decoder.beginStructure(desc)

        // bid starts null so that its absence can be told apart from an empty list after decoding.
        var bid: List<Bid>? = null
        var seat: String? = null

        if (dec.decodeSequentially()) {
            bid = dec.decodeSerializableElement(desc, 0, bidListSerializer, bid)

            // seat is optional -> decode nullable
            seat = dec.decodeNullableSerializableElement(
                desc, 1, String.serializer(), seat
            )
        } else {
            while (true) {
                when (val idx = dec.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        bid = dec.decodeSerializableElement(desc, 0, bidListSerializer, bid)
                    }
                    1 -> seat = dec.decodeNullableSerializableElement(
                        desc, 1, String.serializer(), seat
                    )
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        // The structure is closed before the required check, so input {"seat":"s"} is read fully
        // and then fails with MissingFieldException naming bid and this descriptor's serial name.
        dec.endStructure(desc)

        // `bid` is required
        return SeatBid(
            bid = bid ?: throw MissingFieldException("bid", desc.serialName),
            seat = seat
        )
    }
}
