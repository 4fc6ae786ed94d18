/*
 * Converts AdLoadReceivedValidResponseMessage to and from kotlinx.serialization formats through a
 * hand-written GeneratedSerializer. Encoding hands all field writing to the message's writeSelf.
 * Decoding reads up to ten elements by index into locals and records each element read as one bit
 * of a mask, which it passes to the message's constructor. The descriptor fixes element order,
 * serial names and optionality, and childSerializers must list the per-element serializers in that
 * same order. The file-level suppression lets the code refer to serializer classes that
 * kotlinx.serialization keeps internal.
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
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer

/**
 * GeneratedSerializer and PluginGeneratedSerialDescriptor are internal kotlinx.serialization API,
 * so an opt-in is required.
 */
@OptIn(InternalSerializationApi::class)
internal object AdLoadReceivedValidResponseMessageSerializer : GeneratedSerializer<AdLoadReceivedValidResponseMessage> {
    /**
     * writeSelf decides which fields are written and how; this method only opens and closes the
     * structure around it.
     */
    override fun serialize(encoder: Encoder, value: AdLoadReceivedValidResponseMessage) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        AdLoadReceivedValidResponseMessage.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    /**
     * Locals start as null or zero, so an element that never appears keeps that value, and the
     * mask tells the constructor which ones were decoded; a payload with only timestamp and
     * ad_unit_id yields seen = 2 or 16 = 18.
     */
    override fun deserialize(decoder: Decoder): AdLoadReceivedValidResponseMessage {
        // Shadows the parameter, so every read below goes through the CompositeDecoder for this
        // structure.
        val decoder = decoder.beginStructure(descriptor)
        var type: String? = null
        var timestamp: Long = 0L
        var bidFloor: Double = 0.0
        var responseId: String? = null
        var adUnitId: String? = null
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var adObject: JsonElement? = null
        var user: User? = null
        var content: Content? = null
        // Bit i is set when element i is read: type is 1, timestamp 2, and so on up to content at
        // 512, giving 1023 when all ten are present.
        var seen: Int = 0
        
        // A format that answers true promises every element in descriptor order, so each one is
        // read once without asking for an index, and seen always ends at 1023.
        if (decoder.decodeSequentially()) {
            type = decoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
            timestamp = decoder.decodeLongElement(descriptor, 1)
            seen = seen or 2
            bidFloor = decoder.decodeDoubleElement(descriptor, 2)
            seen = seen or 4
            // The current local is passed as the previous value; in this branch it is still null
            // because nothing has been read yet.
            responseId = decoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, responseId)
            seen = seen or 8
            adUnitId = decoder.decodeStringElement(descriptor, 4)
            seen = seen or 16
            device = decoder.decodeSerializableElement(descriptor, 5, DeviceInfo.serializer(), device)
            seen = seen or 32
            app = decoder.decodeSerializableElement(descriptor, 6, AppInfo.serializer(), app)
            seen = seen or 64
            adObject = decoder.decodeSerializableElement(descriptor, 7, JsonElementSerializer, adObject)
            seen = seen or 128
            user = decoder.decodeNullableSerializableElement(descriptor, 8, User.serializer(), user)
            seen = seen or 256
            content = decoder.decodeNullableSerializableElement(descriptor, 9, Content.serializer(), content)
            seen = seen or 512
        } else {
            // Otherwise the format reports each element's index as it meets it, in any order,
            // until DECODE_DONE; a repeated element overwrites the earlier value and sets the same
            // bit again.
            var fieldIndex = decoder.decodeElementIndex(descriptor)
            while (fieldIndex != CompositeDecoder.DECODE_DONE) {
                // Indexes 0 to 9 match the descriptor's elements; any other index throws
                // UnknownFieldException.
                when (fieldIndex) {
                    0 -> {
                        type = decoder.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        timestamp = decoder.decodeLongElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        bidFloor = decoder.decodeDoubleElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        responseId = decoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, responseId)
                        seen = seen or 8
                    }
                    4 -> {
                        adUnitId = decoder.decodeStringElement(descriptor, 4)
                        seen = seen or 16
                    }
                    5 -> {
                        device = decoder.decodeSerializableElement(descriptor, 5, DeviceInfo.serializer(), device)
                        seen = seen or 32
                    }
                    6 -> {
                        app = decoder.decodeSerializableElement(descriptor, 6, AppInfo.serializer(), app)
                        seen = seen or 64
                    }
                    7 -> {
                        // ad_object is kept as a raw JsonElement tree rather than mapped to a
                        // typed class.
                        adObject = decoder.decodeSerializableElement(descriptor, 7, JsonElementSerializer, adObject)
                        seen = seen or 128
                    }
                    8 -> {
                        user = decoder.decodeNullableSerializableElement(descriptor, 8, User.serializer(), user)
                        seen = seen or 256
                    }
                    9 -> {
                        content = decoder.decodeNullableSerializableElement(descriptor, 9, Content.serializer(), content)
                        seen = seen or 512
                    }
                    else -> throw UnknownFieldException(fieldIndex)
                }
                fieldIndex = decoder.decodeElementIndex(descriptor)
            }
        }
        // Closes the structure only after the loop reaches DECODE_DONE or the sequential reads
        // finish.
        decoder.endStructure(descriptor)
        // Arguments follow descriptor order between the leading mask and the trailing null.
        return AdLoadReceivedValidResponseMessage(
            seen,
            type,
            timestamp,
            bidFloor,
            responseId,
            adUnitId,
            device,
            app,
            adObject,
            user,
            content,
            null
        )
    }

    /**
     * Position i must be the serializer for element i; the nullable wrappers let response_id, user
     * and content take null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        LongSerializer,
        DoubleSerializer,
        StringSerializer.nullable,
        StringSerializer,
        DeviceInfo.serializer(),
        AppInfo.serializer(),
        JsonElementSerializer,
        User.serializer().nullable,
        Content.serializer().nullable
    )

    /**
     * The element count of 10 must match the addElement calls below and the indexes used in
     * deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdLoadReceivedValidResponseMessage", this, 10)
        .apply {
            // Only type is flagged optional (true); the other nine elements are added as required,
            // under snake_case serial names.
            addElement("type", true);
            addElement("timestamp", false);
            addElement("bid_floor", false);
            addElement("response_id", false);
            addElement("ad_unit_id", false);
            addElement("device", false);
            addElement("app", false);
            addElement("ad_object", false);
            addElement("user", false);
            addElement("content", false)
        }
}
