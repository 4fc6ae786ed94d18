/*
 * Serializes BidResponse as a structure of id, response_id and seatbid, using the element indexes
 * its descriptor fixes. Decoding reads the elements in order or by index, records each one in a
 * bit mask, and checks that id arrived. It also drops null entries from seatbid. Encoding always
 * writes id and leaves out null optional fields unless the format encodes defaults.
 * childSerializers, deserialize and serialize all use the one lazily built seatbid list
 * serializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for [BidResponse]: "id" is required, "response_id" and "seatbid" are optional.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object BidResponseSerializer : GeneratedSerializer<BidResponse> {
    /**
     * Indexes 0 to 2 must match childSerializers, deserialize and serialize. Only id is required,
     * so a missing response_id or seatbid is not an error.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.BidResponse", this, 3).apply {
        addElement("id", false)
        addElement("response_id", true)
        addElement("seatbid", true)
    }

    /**
     * The list serializer accepts null entries, which deserialize drops later. With PUBLICATION,
     * racing first uses may each build one, but a single stored value wins.
     */
    private val seatbidSerializer: KSerializer<List<SeatBid?>> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ListSerializer(SeatBid.serializer().nullable)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer().nullable, seatbidSerializer.nullable)

    override fun deserialize(decoder: Decoder): BidResponse {
        var seen: Int
        var id: String? = null
        var responseId: String? = null
        var seatbid: List<SeatBid?>? = null
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        // Sequential formats supply all three elements in order, so the mask is set to 7 (bits 0,
        // 1 and 2) directly.
        if (composite.decodeSequentially()) {
            id = composite.decodeStringElement(descriptor, 0)
            responseId = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
            seatbid = composite.decodeNullableSerializableElement(descriptor, 2, seatbidSerializer, null)
            seen = 7
        } else {
            seen = 0
            loop@ while (true) {
                // Each decode gets the value already held as its previous value. An index outside
                // 0 to 2 throws UnknownFieldException.
                val elementIndex: Int = composite.decodeElementIndex(descriptor)
                when (elementIndex) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        id = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 0b1
                    }
                    1 -> {
                        responseId = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), responseId)
                        seen = seen or 0b10
                    }
                    2 -> {
                        seatbid = composite.decodeNullableSerializableElement(descriptor, 2, seatbidSerializer, seatbid)
                        seen = seen or 0b100
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        composite.endStructure(descriptor)
        // "id" is the only required element
        if ((seen and 1) != 1) {
            // For input {"seatbid":[]} the mask is 0b100 and bit 0 is clear, so this throws
            // MissingFieldException instead of building a response.
            throwMissingFieldException(seen, 1, descriptor)
        }
        // id is non-null once bit 0 is set. A seatbid of [x, null] becomes [x], and an absent
        // seatbid stays null rather than becoming empty.
        return BidResponse(id = id as String, responseId = responseId, seatbid = seatbid?.filterNotNull())
    }

    override fun serialize(encoder: Encoder, value: BidResponse) {
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.id)
        // response_id and seatbid are written only when non-null or when the format encodes
        // defaults.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || value.responseId != null) {
            composite.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.responseId)
        }
        if (composite.shouldEncodeElementDefault(descriptor, 2) || value.seatbid != null) {
            composite.encodeNullableSerializableElement(descriptor, 2, seatbidSerializer, value.seatbid)
        }
        composite.endStructure(descriptor)
    }
}
