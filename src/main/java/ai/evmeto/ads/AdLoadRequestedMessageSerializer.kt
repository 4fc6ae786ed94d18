@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Serializer for [AdLoadRequestedMessage]; bit i of the mask passed to the constructor marks element i as read.
 */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
public object AdLoadRequestedMessageSerializer : GeneratedSerializer<AdLoadRequestedMessage> {
    /**
     * The element order defines indices 0–7. The childSerializers array, the decode branches and
     * the mask bits must keep this same order.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdLoadRequestedMessage") {
        // This is the only optional element, so it is the one the decoder may leave unread without
        // the input being incomplete.
        element("type", String.serializer().descriptor, isOptional = true)
        element("timestamp", Long.serializer().descriptor)
        element("bid_floor", Double.serializer().descriptor)
        element("ad_unit_id", String.serializer().descriptor)
        element("device", DeviceInfoSerializer.descriptor)
        element("app", AppInfoSerializer.descriptor)
        // The nullable wrappers let "user" and "content" carry an explicit null instead of an
        // object.
        element("user", UserSerializer.nullable.descriptor)
        element("content", ContentSerializer.nullable.descriptor)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        Double.serializer(),
        String.serializer(),
        DeviceInfoSerializer,
        AppInfoSerializer,
        UserSerializer.nullable,
        ContentSerializer.nullable
    )

    override fun serialize(encoder: Encoder, value: AdLoadRequestedMessage) {
        val compositeOutput = encoder.beginStructure(descriptor)
        AdLoadRequestedMessage.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdLoadRequestedMessage {
        // Bit i is set once element i has been read. For example, input with every key except
        // "type" gives 0b11111110 = 254.
        var bitMask0 = 0
        var local0: String? = null
        var local1: Long = 0
        var local2: Double = 0.0
        // The locals for non-null fields start as null. The mask, not the null, records whether
        // each element was present.
        var local3: String? = null
        var local4: DeviceInfo? = null
        var local5: AppInfo? = null
        var local6: User? = null
        var local7: Content? = null
        val compositeInput = decoder.beginStructure(descriptor)
        if (compositeInput.decodeSequentially()) {
            local0 = compositeInput.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0b1
            local1 = compositeInput.decodeLongElement(descriptor, 1)
            bitMask0 = bitMask0 or 0b10
            local2 = compositeInput.decodeDoubleElement(descriptor, 2)
            bitMask0 = bitMask0 or 0b100
            local3 = compositeInput.decodeStringElement(descriptor, 3)
            bitMask0 = bitMask0 or 0b1000
            // The current local is passed as the previous value. In this branch it is still null,
            // because each element is read exactly once.
            local4 = compositeInput.decodeSerializableElement(descriptor, 4, DeviceInfoSerializer, local4)
            bitMask0 = bitMask0 or 0b10000
            local5 = compositeInput.decodeSerializableElement(descriptor, 5, AppInfoSerializer, local5)
            bitMask0 = bitMask0 or 0b100000
            // An explicit null still sets bit 6, so a null that was read stays distinguishable
            // from a missing key.
            local6 = compositeInput.decodeNullableSerializableElement(descriptor, 6, UserSerializer, local6)
            bitMask0 = bitMask0 or 0b1000000
            local7 = compositeInput.decodeNullableSerializableElement(descriptor, 7, ContentSerializer, local7)
            bitMask0 = bitMask0 or 0b10000000
        } else {
            while (true) {
                // If an index repeats, the later read overwrites the local and sets the same bit
                // again, so the last value wins.
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    0 -> {
                        local0 = compositeInput.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 0b1
                    }
                    1 -> {
                        local1 = compositeInput.decodeLongElement(descriptor, 1)
                        bitMask0 = bitMask0 or 0b10
                    }
                    2 -> {
                        local2 = compositeInput.decodeDoubleElement(descriptor, 2)
                        bitMask0 = bitMask0 or 0b100
                    }
                    3 -> {
                        local3 = compositeInput.decodeStringElement(descriptor, 3)
                        bitMask0 = bitMask0 or 0b1000
                    }
                    4 -> {
                        local4 = compositeInput.decodeSerializableElement(descriptor, 4, DeviceInfoSerializer, local4)
                        bitMask0 = bitMask0 or 0b10000
                    }
                    5 -> {
                        local5 = compositeInput.decodeSerializableElement(descriptor, 5, AppInfoSerializer, local5)
                        bitMask0 = bitMask0 or 0b100000
                    }
                    6 -> {
                        local6 = compositeInput.decodeNullableSerializableElement(descriptor, 6, UserSerializer, local6)
                        bitMask0 = bitMask0 or 0b1000000
                    }
                    7 -> {
                        local7 = compositeInput.decodeNullableSerializableElement(descriptor, 7, ContentSerializer, local7)
                        bitMask0 = bitMask0 or 0b10000000
                    }
                    // Any index outside 0–7 falls through to UnknownFieldException.
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeInput.endStructure(descriptor)
        return AdLoadRequestedMessage(
            seen = bitMask0,
            type = local0,
            timestamp = local1,
            bid_floor = local2,
            ad_unit_id = local3,
            device = local4,
            app = local5,
            user = local6,
            content = local7,
        )
    }
}
