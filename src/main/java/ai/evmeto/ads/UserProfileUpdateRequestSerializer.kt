/*
 * Converts UserProfileUpdateRequest to and from a structured encoding with kotlinx.serialization,
 * using one descriptor with three elements: adid, ad_object and user. Encoding opens a structure
 * and leaves all field writing to UserProfileUpdateRequest.writeSelf. Decoding reads the elements
 * either in fixed order or by index, records each one in a bitmask, and passes the mask along with
 * the values to the constructor. The element indices in the descriptor, deserialize and
 * childSerializers must agree.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer

@OptIn(InternalSerializationApi::class)
internal object UserProfileUpdateRequestSerializer : GeneratedSerializer<UserProfileUpdateRequest> {
    override fun serialize(encoder: Encoder, value: UserProfileUpdateRequest) {
        // writeSelf writes into the structure opened here, and endStructure has to follow it to
        // close that structure.
        val compositeEncoder = encoder.beginStructure(descriptor)
        UserProfileUpdateRequest.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): UserProfileUpdateRequest {
        // This name shadows the Decoder parameter, so every read below goes through the composite
        // decoder. endStructure closes it after both branches.
        val decoder = decoder.beginStructure(descriptor)
        var adid: String? = null
        var adObject: JsonElement? = null
        var user: User? = null
        // Bit i marks element i as read. All three read gives 7. The mask is passed as the first
        // constructor argument.
        var seen: Int = 0
        
        // Sequential mode reads the three elements in descriptor order with no index lookups.
        if (decoder.decodeSequentially()) {
            adid = decoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
            adObject = decoder.decodeSerializableElement(descriptor, 1, JsonElementSerializer, adObject)
            seen = seen or 2
            // If user decodes to null, bit 4 is still set, so the mask records that the element
            // was present, not that it was non-null.
            user = decoder.decodeNullableSerializableElement(descriptor, 2, User.serializer(), user)
            seen = seen or 4
        } else {
            var fieldIndex: Int
            // The loop ends only on DECODE_DONE. An unexpected index throws.
            decodeLoop@ while (true) {
                // If an index repeats in the input, its branch runs again and overwrites the
                // earlier value. The mask stays the same because the bit is already set.
                fieldIndex = decoder.decodeElementIndex(descriptor)
                when (fieldIndex) {
                    CompositeDecoder.DECODE_DONE -> break@decodeLoop
                    0 -> {
                        adid = decoder.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        adObject = decoder.decodeSerializableElement(descriptor, 1, JsonElementSerializer, adObject)
                        seen = seen or 2
                    }
                    2 -> {
                        user = decoder.decodeNullableSerializableElement(descriptor, 2, User.serializer(), user)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(fieldIndex)
                }
            }
        }
        // This is reached only after every element has been read or the loop has seen DECODE_DONE.
        decoder.endStructure(descriptor)
        // The trailing null fills the constructor's last parameter.
        return UserProfileUpdateRequest(seen, adid, adObject, user, null)
    }

    /**
     * Entries follow the element indices: 0 adid, 1 ad_object, 2 user. Only user is nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        JsonElementSerializer,
        User.serializer().nullable
    )

    /**
     * The count 3 must equal the number of addElement calls below. Passing this lets the
     * descriptor take its element descriptors from childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.UserProfileUpdateRequest", this, 3)
        .apply {
            // All three elements are declared required.
            addElement("adid", false);
            addElement("ad_object", false);
            addElement("user", false)
        }
}
