/*
 * Converts AdLoadRequestedMessage values to and from any kotlinx.serialization format through one
 * descriptor of eight indexed elements. serialize opens a structure, hands the element writing to
 * AdLoadRequestedMessage.writeSelf and then closes it. deserialize reads the elements either in
 * fixed order or by index, keeps each value in a local and records which indices arrived in a
 * bitmask. The mask and the values then go together into the constructor, so the descriptor
 * indices, the childSerializers order and the bits set in deserialize must stay in step.
 */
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
     * Element order fixes indices 0 to 7, which childSerializers and deserialize both use. Only
     * "type" is marked optional, so a format may leave it out.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdLoadRequestedMessage") {
        element("type", String.serializer().descriptor, isOptional = true)
        element("timestamp", Long.serializer().descriptor)
        element("bid_floor", Double.serializer().descriptor)
        element("ad_unit_id", String.serializer().descriptor)
        element("device", DeviceInfoSerializer.descriptor)
        element("app", AppInfoSerializer.descriptor)
        // user and content use nullable descriptors, so an explicit null is a valid value for
        // them, unlike device and app.
        element("user", UserSerializer.nullable.descriptor)
        element("content", ContentSerializer.nullable.descriptor)
    }

    /**
     * Entry i must be the serializer for descriptor element i; reordering one list without the
     * other pairs elements with the wrong types.
     */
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

    /**
     * writeSelf must run between beginStructure and endStructure on the same descriptor.
     */
    override fun serialize(encoder: Encoder, value: AdLoadRequestedMessage) {
        val compositeOutput = encoder.beginStructure(descriptor)
        AdLoadRequestedMessage.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdLoadRequestedMessage {
        // Bit i of seen is set right after element i is read. For input holding only timestamp and
        // ad_unit_id, seen ends as 0b1010, which is 10, while type, user and content stay null.
        var seen = 0
        var type: String? = null
        var timestamp: Long = 0
        var bidFloor: Double = 0.0
        var adUnitId: String? = null
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var user: User? = null
        var content: Content? = null
        val compositeInput = decoder.beginStructure(descriptor)
        // When the decoder reports sequential decoding, all eight elements are read in descriptor
        // order with no index checks, and seen always ends as 0b11111111, which is 255.
        if (compositeInput.decodeSequentially()) {
            type = compositeInput.decodeStringElement(descriptor, 0)
            seen = seen or 0b1
            timestamp = compositeInput.decodeLongElement(descriptor, 1)
            seen = seen or 0b10
            bidFloor = compositeInput.decodeDoubleElement(descriptor, 2)
            seen = seen or 0b100
            adUnitId = compositeInput.decodeStringElement(descriptor, 3)
            seen = seen or 0b1000
            // device is still null here, so the previous value passed to the decoder is null.
            device = compositeInput.decodeSerializableElement(descriptor, 4, DeviceInfoSerializer, device)
            seen = seen or 0b10000
            app = compositeInput.decodeSerializableElement(descriptor, 5, AppInfoSerializer, app)
            seen = seen or 0b100000
            // The non-null UserSerializer is passed because decodeNullableSerializableElement
            // itself accepts a null in the input and returns null.
            user = compositeInput.decodeNullableSerializableElement(descriptor, 6, UserSerializer, user)
            seen = seen or 0b1000000
            content = compositeInput.decodeNullableSerializableElement(descriptor, 7, ContentSerializer, content)
            seen = seen or 0b10000000
        } else {
            // Elements may arrive in any order until DECODE_DONE, and an index outside 0 to 7
            // throws UnknownFieldException. A repeated element replaces the earlier value, and its
            // bit stays set.
            while (true) {
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    0 -> {
                        type = compositeInput.decodeStringElement(descriptor, 0)
                        seen = seen or 0b1
                    }
                    1 -> {
                        timestamp = compositeInput.decodeLongElement(descriptor, 1)
                        seen = seen or 0b10
                    }
                    2 -> {
                        bidFloor = compositeInput.decodeDoubleElement(descriptor, 2)
                        seen = seen or 0b100
                    }
                    3 -> {
                        adUnitId = compositeInput.decodeStringElement(descriptor, 3)
                        seen = seen or 0b1000
                    }
                    4 -> {
                        // The current device is passed as the old value, so a repeated "device"
                        // element is decoded with the earlier one available to the decoder.
                        device = compositeInput.decodeSerializableElement(descriptor, 4, DeviceInfoSerializer, device)
                        seen = seen or 0b10000
                    }
                    5 -> {
                        app = compositeInput.decodeSerializableElement(descriptor, 5, AppInfoSerializer, app)
                        seen = seen or 0b100000
                    }
                    6 -> {
                        user = compositeInput.decodeNullableSerializableElement(descriptor, 6, UserSerializer, user)
                        seen = seen or 0b1000000
                    }
                    7 -> {
                        content = compositeInput.decodeNullableSerializableElement(descriptor, 7, ContentSerializer, content)
                        seen = seen or 0b10000000
                    }
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed only after every element read and before the object is built.
        compositeInput.endStructure(descriptor)
        // Unread fields arrive as null, 0 or 0.0, and seen is the only thing that tells the
        // constructor which values came from the input.
        return AdLoadRequestedMessage(
            seen = seen,
            type = type,
            timestamp = timestamp,
            bid_floor = bidFloor,
            ad_unit_id = adUnitId,
            device = device,
            app = app,
            user = user,
            content = content,
        )
    }
}
