/*
 * Reads and writes BidRequest as a five-element structure in which id, app, device and imp are
 * required and user is optional. Writing is delegated to BidRequest.writeSelf. Reading decodes in
 * order or by index, ORs one bit per element into seen, and hands everything to BidRequest's
 * decoding constructor, which checks bits 0 to 3 before unwrapping. The imp list serializer comes
 * from BidRequest's lazy childSerializers table, so childSerializers and deserialize here use the
 * same lazily built list serializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.DeserializationStrategy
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

@OptIn(InternalSerializationApi::class)
public object BidRequestSerializer: GeneratedSerializer<BidRequest> {
    /**
     * The descriptor takes its element descriptors from this object's childSerializers(), so the
     * addElement order must match that array.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.BidRequest", BidRequestSerializer, 5)
        .apply {
            addElement("id", isOptional = false)
            addElement("app", isOptional = false)
            addElement("device", isOptional = false)
            addElement("imp", isOptional = false)
            addElement("user", isOptional = true)
        }

    /**
     * AppSerializer and DeviceSerializer are the AppInfo and DeviceInfo serializers under their
     * bid-request aliases; user is wrapped as nullable to match its optional element.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        AppSerializer,
        DeviceSerializer,
        BidRequest.childSerializers[3].value,
        UserSerializer.nullable
    )

    override fun serialize(encoder: Encoder, value: BidRequest) {
        val output = encoder.beginStructure(descriptor)
        BidRequest.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): BidRequest {
        var id: String? = null
        var app: App? = null
        var device: Device? = null
        var imp: List<Imp>? = null
        var user: User? = null
        var seen = 0

        val input = decoder.beginStructure(descriptor)
        // In-order formats decode all five elements and set every bit, so seen ends at 31 (0x1F).
        if (input.decodeSequentially()) {
            id = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
            app = input.decodeSerializableElement(descriptor, 1, AppSerializer, app)
            seen = seen or 2
            device = input.decodeSerializableElement(descriptor, 2, DeviceSerializer, device)
            seen = seen or 4
            imp = input.decodeSerializableElement(descriptor, 3, BidRequest.childSerializers[3].value as DeserializationStrategy<List<Imp>>, imp)
            seen = seen or 8

            user = input.decodeNullableSerializableElement(descriptor, 4, UserSerializer, user)
            seen = seen or 16
        } else {
            loop@ while (true) {
                // Keys may come in any order, and each one sets its own bit. An index other than 0
                // to 4 or DECODE_DONE throws UnknownFieldException.
                when (val i = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop

                    0 -> {
                        id = input.decodeStringElement(descriptor, 0)
                        seen = seen or 0x00000001
                    }

                    1 -> {
                        app = input.decodeSerializableElement(descriptor, 1, AppSerializer, app)
                        seen = seen or 0x00000002
                    }

                    2 -> {
                        device = input.decodeSerializableElement(descriptor, 2, DeviceSerializer, device)
                        seen = seen or 0x00000004
                    }

                    3 -> {
                        imp = input.decodeSerializableElement(descriptor, 3, BidRequest.childSerializers[3].value as DeserializationStrategy<List<Imp>>, imp)
                        seen = seen or 0x00000008
                    }

                    4 -> {
                        user = input.decodeNullableSerializableElement(descriptor, 4, UserSerializer, user)
                        seen = seen or 0x00000010
                    }

                    else -> throw UnknownFieldException(i)

                }
            }
        }
        input.endStructure(descriptor)
        // Worked case: input without device gives seen = 0x1 or 0x2 or 0x8 = 0xB. 0xB lacks bit
        // 0x4, so the constructor's required check against mask 0xF finds device missing.
        return BidRequest(seen, id, app, device, imp, user)
    }
}
