@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/** One seat's bids in a [BidResponse]. */
@Serializable(with = SeatBidSerializer::class)
data class SeatBid(val bid: List<Bid>) {
    /** Decoding constructor for [SeatBidSerializer]: bit 0 of [seen] (bid) is required; null bids are dropped. */
    constructor(seen: Int, bid: List<Bid?>?, marker: SerializationConstructorMarker?) :
        this(bid.also { checkRequired(seen, 1, SeatBidSerializer.descriptor) }!!.filterNotNull())

    companion object {
        /** Element serializers, built on first use. */
        internal val childSerializers: Array<Lazy<KSerializer<*>>> = arrayOf(lazy { ListSerializer(Bid.serializer().nullable) })

        internal fun writeSelf(self: SeatBid, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeSerializableElement(desc, 0, ListSerializer(Bid.serializer()), self.bid)
        }
    }
}

/** The Java companions' name for the serializer of [Bid]. */
internal object BidSerializer : KSerializer<Bid> by Bid.serializer()
