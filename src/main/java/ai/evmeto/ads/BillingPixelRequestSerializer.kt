/*
 * Serializes and deserializes BillingPixelRequest with kotlinx.serialization, in the same shape as
 * a plugin-generated serializer; the suppression lets it use the library's internal
 * GeneratedSerializer and PluginGeneratedSerialDescriptor. The descriptor fixes five elements at
 * indices 0 to 4. childSerializers, the branches of deserialize and the bits of the seen mask all
 * depend on that order. Decoding gathers values into locals and a mask before building the object,
 * while encoding hands the field writing to BillingPixelRequest.writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonElement

object BillingPixelRequestSerializer : GeneratedSerializer<BillingPixelRequest> {
    /**
     * Element names are the wire keys, such as "ad_object", and false marks each element as having
     * no default. Reordering these lines would shift the indices out of step with childSerializers
     * and deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.BillingPixelRequest", this, 5).apply {
        addElement("device", false)
        addElement("app", false)
        addElement("ad_object", false)
        addElement("user", false)
        addElement("content", false)
    }

    /**
     * Listed in descriptor order. user and content accept null, and ad_object, as a JsonElement,
     * keeps raw JSON of any shape.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        DeviceInfoSerializer,
        AppInfoSerializer,
        JsonElement.serializer(),
        UserSerializer.nullable,
        ContentSerializer.nullable
    )

    override fun deserialize(decoder: Decoder): BillingPixelRequest {
        val decoder = decoder.beginStructure(descriptor)
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var ad_object: JsonElement? = null
        var user: User? = null
        var content: Content? = null
        // bit mask of the elements that were read
        var seen = 0
        // When the format reports sequential decoding, all five elements arrive in index order.
        // Each is read once, and the mask is set to 31, with every bit from 1 to 16 set.
        if (decoder.decodeSequentially()) {
            device = decoder.decodeSerializableElement(descriptor, 0, DeviceInfoSerializer, null)
            app = decoder.decodeSerializableElement(descriptor, 1, AppInfoSerializer, null)
            ad_object = decoder.decodeSerializableElement(descriptor, 2, JsonElement.serializer(), null)
            user = decoder.decodeNullableSerializableElement(descriptor, 3, UserSerializer, null)
            content = decoder.decodeNullableSerializableElement(descriptor, 4, ContentSerializer, null)
            seen = 31
        } else {
            // Otherwise keys may come in any order. A repeated key is decoded again with the
            // earlier value passed in, and the later result is kept.
            loop@ while (true) {
                when (val index = decoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        device = decoder.decodeSerializableElement(descriptor, 0, DeviceInfoSerializer, device)
                        seen = seen or 1
                    }
                    1 -> {
                        app = decoder.decodeSerializableElement(descriptor, 1, AppInfoSerializer, app)
                        seen = seen or 2
                    }
                    2 -> {
                        ad_object = decoder.decodeSerializableElement(descriptor, 2, JsonElement.serializer(), ad_object)
                        seen = seen or 4
                    }
                    3 -> {
                        user = decoder.decodeNullableSerializableElement(descriptor, 3, UserSerializer, user)
                        seen = seen or 8
                    }
                    4 -> {
                        content = decoder.decodeNullableSerializableElement(descriptor, 4, ContentSerializer, content)
                        seen = seen or 0x10
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Must follow the last read so the decoder can finish and check the structure it opened.
        decoder.endStructure(descriptor)
        // For example, input with only device and app gives seen = 1 or 2 = 3, which tells the
        // constructor which values were present; the missing ones stay null.
        return BillingPixelRequest(seen, device, app, ad_object, user, content, null)
    }

    override fun serialize(encoder: Encoder, value: BillingPixelRequest) {
        // writeSelf writes the fields into this composite output between beginStructure and
        // endStructure.
        val output = encoder.beginStructure(descriptor)
        BillingPixelRequest.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
