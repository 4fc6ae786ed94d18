/*
 * Holds one bid from the placement engine's response, plus two helpers for BidSerializer. The
 * internal constructor takes a mask with one bit per element read. It throws MissingFieldException
 * naming the descriptor's serial name when bit 0x1, 0x2 or 0x4 is unset, and passes every optional
 * field through unchanged. writeSelf emits elements by descriptor index 0..11 in declaration
 * order, so those indices must match BidSerializer's descriptor. Example: a mask of 0x3, with
 * price never read, throws for "price" even though a price value was passed in.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads.openrtb

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonElement

/**
 * OpenRTB bid of the placement engine. `adm` is the ad markup as a JSON object (BidLoader decodes
 * it as AdMarkup). id, impid and price are required.
 */
@Serializable(with = BidSerializer::class)
data class Bid(
    val id: String,
    val impid: String,
    val price: Double,
    val adm: JsonElement? = null,
    val adid: String? = null,
    val adomain: List<String>? = null,
    val cid: String? = null,
    val crid: String? = null,
    val w: Long? = null,
    val h: Long? = null,
    val dur: Long? = null,
    val mtype: Int? = null,
) {
    /** Decoding constructor for [BidSerializer]: bits 0..2 of [seen] (id, impid, price) are required. */
    internal constructor(
        seen: Int, id: String?, impid: String?, price: Double, adm: JsonElement?, adid: String?, adomain: List<String>?,
        cid: String?, crid: String?, w: Long?, h: Long?, dur: Long?, mtype: Int?, marker: SerializationConstructorMarker?,
    ) : this(
        id.takeIf { seen and 0x1 != 0 } ?: throw MissingFieldException("id", BidSerializer.descriptor.serialName),
        impid.takeIf { seen and 0x2 != 0 } ?: throw MissingFieldException("impid", BidSerializer.descriptor.serialName),
        price.takeIf { seen and 0x4 != 0 } ?: throw MissingFieldException("price", BidSerializer.descriptor.serialName),
        adm, adid, adomain, cid, crid, w, h, dur, mtype,
    )

    /**
     * Each entry is built on first access through its Lazy. Within writeSelf only entry 5 is read,
     * for adomain; the other fields name their serializers directly.
     */
    companion object {
        /** Element serializers that are built lazily; index 5 is adomain. */
        internal val childSerializers: Array<Lazy<KSerializer<*>>> =
            Array(12) { i -> lazy { if (i == 5) ListSerializer(String.serializer()) else String.serializer() } }

        /** Writes the required fields, then the non-null optional ones (all of them when defaults are encoded). */
        internal fun writeSelf(self: Bid, output: CompositeEncoder, desc: SerialDescriptor) {
            // These three are written unconditionally, with no default check, because the decoding
            // constructor requires them.
            output.encodeStringElement(desc, 0, self.id)
            output.encodeStringElement(desc, 1, self.impid)
            output.encodeDoubleElement(desc, 2, self.price)
            // An optional element is written when the format asks for defaults or the value is
            // non-null. Example: adm = null with defaults not encoded leaves the adm key out
            // entirely.
            if (output.shouldEncodeElementDefault(desc, 3) || self.adm != null) output.encodeNullableSerializableElement(desc, 3, JsonElement.serializer(), self.adm)
            if (output.shouldEncodeElementDefault(desc, 4) || self.adid != null) output.encodeNullableSerializableElement(desc, 4, String.serializer(), self.adid)
            // The suppression covers the cast of the lazily built list serializer, which is typed
            // as KSerializer<*>, to the list type adomain needs.
            @Suppress("UNCHECKED_CAST")
            if (output.shouldEncodeElementDefault(desc, 5) || self.adomain != null) output.encodeNullableSerializableElement(desc, 5, childSerializers[5].value as KSerializer<List<String>>, self.adomain)
            if (output.shouldEncodeElementDefault(desc, 6) || self.cid != null) output.encodeNullableSerializableElement(desc, 6, String.serializer(), self.cid)
            if (output.shouldEncodeElementDefault(desc, 7) || self.crid != null) output.encodeNullableSerializableElement(desc, 7, String.serializer(), self.crid)
            // w, h and dur are Long elements, at indices 8, 9 and 10.
            if (output.shouldEncodeElementDefault(desc, 8) || self.w != null) output.encodeNullableSerializableElement(desc, 8, Long.serializer(), self.w)
            if (output.shouldEncodeElementDefault(desc, 9) || self.h != null) output.encodeNullableSerializableElement(desc, 9, Long.serializer(), self.h)
            if (output.shouldEncodeElementDefault(desc, 10) || self.dur != null) output.encodeNullableSerializableElement(desc, 10, Long.serializer(), self.dur)
            // mtype is the only Int element and the last index, 11.
            if (output.shouldEncodeElementDefault(desc, 11) || self.mtype != null) output.encodeNullableSerializableElement(desc, 11, Int.serializer(), self.mtype)
        }
    }
}
