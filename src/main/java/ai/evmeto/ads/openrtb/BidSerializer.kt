/*
 * Converts an OpenRTB-style Bid to and from kotlinx.serialization formats by hand, in the
 * plugin-generated shape, and reaches the library's internal serializer types through the
 * file-level suppression. The descriptor fixes twelve elements, of which id, impid and price are
 * the required ones, and childSerializers and deserialize both index into it the same way. Writing
 * goes through Bid.writeSelf. Reading fills locals, records the elements that were present in a
 * bitmask, and passes that mask to the Bid constructor. The adomain list serializer comes from the
 * lazily built Bid.childSerializers array rather than being built here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads.openrtb

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonElement

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object BidSerializer : GeneratedSerializer<Bid> {

    /**
     * Indices 0 to 11 follow this order and also give each element's bit in seen, so bit i is 1
     * shl i; id, impid and price are added with false, which makes them the non-optional elements.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.Bid", this, 12).apply {
        addElement("id", false)
        addElement("impid", false)
        addElement("price", false)
        addElement("adm", true)
        addElement("adid", true)
        addElement("adomain", true)
        addElement("cid", true)
        addElement("crid", true)
        addElement("w", true)
        addElement("h", true)
        addElement("dur", true)
        addElement("mtype", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Bid.childSerializers holds lazy entries, and only entry 5 is read here; .value builds
        // the adomain list serializer on first use, before the unchecked cast to a List<String>
        // serializer.
        val lazySerializers = Bid.childSerializers
        return arrayOf(
            String.serializer(),
            String.serializer(),
            Double.serializer(),
            JsonElement.serializer().nullable,
            String.serializer().nullable,
            (lazySerializers[5].value as KSerializer<List<String>>).nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Long.serializer().nullable,
            Long.serializer().nullable,
            Long.serializer().nullable,
            Int.serializer().nullable,
        )
    }

    override fun serialize(encoder: Encoder, value: Bid) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Bid.writeSelf writes the fields between the begin and end calls, using this descriptor
        // for its element indices.
        Bid.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): Bid {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        // The same lazy entry 5 is used to decode adomain, so decoding matches the serializer that
        // childSerializers reports for that index.
        val lazySerializers = Bid.childSerializers
        // each bit of seen marks an element that was present in the input
        var seen = 0
        var id: String? = null
        var impId: String? = null
        // price is a non-null Double, so it starts at 0.0; if the input has no price, the
        // constructor gets 0.0 with bit 0x4 clear in seen.
        var price = 0.0
        // adm is decoded as a JsonElement, so whatever JSON value the input holds there is kept as
        // a tree rather than mapped to a type.
        var adm: JsonElement? = null
        var adId: String? = null
        var adomain: List<String>? = null
        var cid: String? = null
        var crid: String? = null
        var width: Long? = null
        var height: Long? = null
        var duration: Long? = null
        var mtype: Int? = null
        // In sequential mode all twelve elements arrive in descriptor order, so seen is set to
        // 4095, which is 0xFFF with all twelve bits on.
        if (input.decodeSequentially()) {
            // The three required elements use the plain string and double decode calls, while the
            // rest go through nullable decoding, which can yield null.
            id = input.decodeStringElement(desc, 0)
            impId = input.decodeStringElement(desc, 1)
            price = input.decodeDoubleElement(desc, 2)
            adm = input.decodeNullableSerializableElement(desc, 3, JsonElement.serializer(), adm)
            adId = input.decodeNullableSerializableElement(desc, 4, String.serializer(), adId)
            adomain = input.decodeNullableSerializableElement(desc, 5, lazySerializers[5].value as DeserializationStrategy<List<String>>, adomain)
            cid = input.decodeNullableSerializableElement(desc, 6, String.serializer(), cid)
            crid = input.decodeNullableSerializableElement(desc, 7, String.serializer(), crid)
            width = input.decodeNullableSerializableElement(desc, 8, Long.serializer(), width)
            height = input.decodeNullableSerializableElement(desc, 9, Long.serializer(), height)
            duration = input.decodeNullableSerializableElement(desc, 10, Long.serializer(), duration)
            mtype = input.decodeNullableSerializableElement(desc, 11, Int.serializer(), mtype)
            seen = 4095
        } else {
            var decoding = true
            // Out-of-order decoding runs until DECODE_DONE and sets each element's bit as it is
            // read; an index outside 0 to 11 throws UnknownFieldException.
            while (decoding) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        id = input.decodeStringElement(desc, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        impId = input.decodeStringElement(desc, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        price = input.decodeDoubleElement(desc, 2)
                        seen = seen or 0x4
                    }
                    3 -> {
                        adm = input.decodeNullableSerializableElement(desc, 3, JsonElement.serializer(), adm)
                        seen = seen or 0x8
                    }
                    4 -> {
                        adId = input.decodeNullableSerializableElement(desc, 4, String.serializer(), adId)
                        seen = seen or 0x10
                    }
                    5 -> {
                        adomain = input.decodeNullableSerializableElement(desc, 5, lazySerializers[5].value as DeserializationStrategy<List<String>>, adomain)
                        seen = seen or 0x20
                    }
                    6 -> {
                        cid = input.decodeNullableSerializableElement(desc, 6, String.serializer(), cid)
                        seen = seen or 0x40
                    }
                    7 -> {
                        crid = input.decodeNullableSerializableElement(desc, 7, String.serializer(), crid)
                        seen = seen or 0x80
                    }
                    8 -> {
                        width = input.decodeNullableSerializableElement(desc, 8, Long.serializer(), width)
                        seen = seen or 0x100
                    }
                    9 -> {
                        height = input.decodeNullableSerializableElement(desc, 9, Long.serializer(), height)
                        seen = seen or 0x200
                    }
                    10 -> {
                        duration = input.decodeNullableSerializableElement(desc, 10, Long.serializer(), duration)
                        seen = seen or 0x400
                    }
                    11 -> {
                        mtype = input.decodeNullableSerializableElement(desc, 11, Int.serializer(), mtype)
                        seen = seen or 0x800
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // Returns with the mask first and null last; input with only id, impid, price, w and h
        // gives 0x1, 0x2, 0x4, 0x100 and 0x200 combined, which is 775.
        return Bid(seen, id, impId, price, adm, adId, adomain, cid, crid, width, height, duration, mtype, null)
    }
}
