/*
 * Serializer for BillingPixelRequest with five elements: device, app, ad object, and nullable user
 * and content. Decoding reads the elements either in fixed order or by index, records each one it
 * sees in a bitmask, and rejects input that lacks any of them. Encoding wraps the class's own
 * writeSelf between beginStructure and endStructure.
 */
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object BillingPixelRequestSerializer : GeneratedSerializer<BillingPixelRequest> {
    /**
     * The element count 5 must equal the addElement calls below, and each element's index is its
     * position, which deserialize and childSerializers rely on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.BillingPixelRequest", this, 5).also {
        it.addElement("device", false)
        it.addElement("app", false)
        it.addElement("ad_object", false)
        it.addElement("user", false)
        it.addElement("content", false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order matches element indices 0 to 4; the nullable wrappers let user and content encode
        // and decode as null.
        return arrayOf(DeviceInfoSerializer, AppInfoSerializer, AdObjectSerializer, UserInfoSerializer.nullable, ContentSerializer.nullable)
    }

    override fun deserialize(decoder: Decoder): BillingPixelRequest {
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var adObject: AdObject? = null
        var user: UserInfo? = null
        var content: Content? = null
        // Bitmask of elements read: bit k is set once element k is decoded, so all five give
        // 1+2+4+8+16 = 31.
        var seen = 0
        val descriptor: SerialDescriptor = this.descriptor
        val input: CompositeDecoder = decoder.beginStructure(descriptor)
        // Formats that promise every element in descriptor order take this branch, which reads all
        // five without index lookups and marks them all seen.
        if (input.decodeSequentially()) {
            device = input.decodeSerializableElement(descriptor, 0, DeviceInfoSerializer, device)
            app = input.decodeSerializableElement(descriptor, 1, AppInfoSerializer, app)
            adObject = input.decodeSerializableElement(descriptor, 2, AdObjectSerializer, adObject)
            user = input.decodeNullableSerializableElement(descriptor, 3, UserInfoSerializer, user)
            content = input.decodeNullableSerializableElement(descriptor, 4, ContentSerializer, content)
            seen = 31
        } else {
            var cur = true
            while (cur) {
                // Elements may arrive in any order; -1 ends the loop.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> cur = false
                    0 -> {
                        device = input.decodeSerializableElement(descriptor, 0, DeviceInfoSerializer, device)
                        seen = seen or 1
                    }
                    1 -> {
                        app = input.decodeSerializableElement(descriptor, 1, AppInfoSerializer, app)
                        seen = seen or 2
                    }
                    2 -> {
                        adObject = input.decodeSerializableElement(descriptor, 2, AdObjectSerializer, adObject)
                        seen = seen or 4
                    }
                    3 -> {
                        user = input.decodeNullableSerializableElement(descriptor, 3, UserInfoSerializer, user)
                        seen = seen or 8
                    }
                    4 -> {
                        content = input.decodeNullableSerializableElement(descriptor, 4, ContentSerializer, content)
                        seen = seen or 16
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Every element is required, the nullable ones included
        if ((seen and 31) != 31) {
            // Example: input without user sets bits 1, 2, 4 and 16, so seen is 23, and 23 and 31
            // stays 23, not 31, so this throws for the missing element.
            throwMissingFieldException(seen, 31, descriptor)
        }
        // The non-null assertions hold because the bitmask check ensures device, app and adObject
        // were read; user and content may still be null.
        return BillingPixelRequest(device!!, app!!, adObject!!, user, content)
    }

    override fun serialize(encoder: Encoder, value: BillingPixelRequest) {
        val descriptor: SerialDescriptor = this.descriptor
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // BillingPixelRequest's writeSelf writes the fields, and this method only opens and
        // closes the structure around it.
        BillingPixelRequest.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
