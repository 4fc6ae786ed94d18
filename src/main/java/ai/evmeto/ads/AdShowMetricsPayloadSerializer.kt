/*
 * Converts AdShowMetricsPayload to and from an eleven-element structure under its own serial name,
 * and reaches internal library members through the suppressions. Serialization opens a structure,
 * delegates field writing to AdShowMetricsPayload.writeSelf, then closes the structure.
 * Deserialization gathers the elements into locals while setting one mask bit per index read.
 * After the structure closes, it requires every element except type. It then builds the payload,
 * either passing the decoded type or leaving it out so the constructor default applies.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package ai.evmeto.ads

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
import kotlinx.serialization.internal.throwMissingFieldException

internal object AdShowMetricsPayloadSerializer : GeneratedSerializer<AdShowMetricsPayload> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdShowMetricsMessage",
        this,
        11,
    ).apply {
        // type is the only element flagged optional (true), and the type-less constructor call at
        // the end of deserialize supplies its default.
        addElement("type", true)
        addElement("timestamp", false)
        addElement("ad_response_arrived_latency", false)
        addElement("ad_creative_render_latency", false)
        addElement("ad_render_e2e_latency", false)
        addElement("ad_unit_id", false)
        addElement("device", false)
        addElement("app", false)
        addElement("ad_object", false)
        // user and content are flagged required even though their values are nullable, so the
        // element must be present but may hold null.
        addElement("user", false)
        addElement("content", false)
    }

    /**
     * The order has to match descriptor indices 0 to 10. The nullable wrappers on user and content
     * let an explicit null decode.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        Double.serializer(),
        Double.serializer(),
        Double.serializer(),
        String.serializer(),
        DeviceInfoSerializer,
        AppInfoSerializer,
        AdObjectSerializer,
        UserSerializer.nullable,
        ContentSerializer.nullable,
    )

    override fun serialize(encoder: Encoder, value: AdShowMetricsPayload) {
        val output = encoder.beginStructure(descriptor)
        AdShowMetricsPayload.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdShowMetricsPayload {
        val input = decoder.beginStructure(descriptor)
        // One bit per element index that was read.
        var seen = 0
        // type starts as null so the end of deserialize can tell whether it was read and choose
        // which constructor call to make.
        var type: String? = null
        var timestamp = 0L
        var adResponseLatency = 0.0
        var creativeRenderLatency = 0.0
        var e2eLatency = 0.0
        // These placeholders are only used after the mask check confirms that each of them was
        // overwritten by a decoded value.
        var adUnitId = ""
        // The object locals start as null and are handed to the decode calls as the previous
        // value.
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var adObject: AdObject? = null
        var user: User? = null
        var content: Content? = null

        if (input.decodeSequentially()) {
            type = input.decodeStringElement(descriptor, 0)
            timestamp = input.decodeLongElement(descriptor, 1)
            adResponseLatency = input.decodeDoubleElement(descriptor, 2)
            creativeRenderLatency = input.decodeDoubleElement(descriptor, 3)
            e2eLatency = input.decodeDoubleElement(descriptor, 4)
            adUnitId = input.decodeStringElement(descriptor, 5)
            device = input.decodeSerializableElement(descriptor, 6, DeviceInfoSerializer, device)
            app = input.decodeSerializableElement(descriptor, 7, AppInfoSerializer, app)
            adObject = input.decodeSerializableElement(descriptor, 8, AdObjectSerializer, adObject)
            // Nullable decoding accepts an explicit null here, and the mask still records the
            // element as present.
            user = input.decodeNullableSerializableElement(descriptor, 9, UserSerializer, user)
            content = input.decodeNullableSerializableElement(descriptor, 10, ContentSerializer, content)
            // 0x7ff sets all eleven bits, one for each element from 0 to 10.
            seen = 0x7ff
        } else {
            while (true) {
                // Elements can arrive in any order. An index above 10 throws
                // UnknownFieldException, and a repeated index overwrites the earlier value.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        type = input.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        timestamp = input.decodeLongElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        adResponseLatency = input.decodeDoubleElement(descriptor, 2)
                        seen = seen or 0x4
                    }
                    3 -> {
                        creativeRenderLatency = input.decodeDoubleElement(descriptor, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        e2eLatency = input.decodeDoubleElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        adUnitId = input.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        device = input.decodeSerializableElement(descriptor, 6, DeviceInfoSerializer, device)
                        seen = seen or 0x40
                    }
                    7 -> {
                        app = input.decodeSerializableElement(descriptor, 7, AppInfoSerializer, app)
                        seen = seen or 0x80
                    }
                    8 -> {
                        adObject = input.decodeSerializableElement(descriptor, 8, AdObjectSerializer, adObject)
                        seen = seen or 0x100
                    }
                    9 -> {
                        user = input.decodeNullableSerializableElement(descriptor, 9, UserSerializer, user)
                        seen = seen or 0x200
                    }
                    10 -> {
                        content = input.decodeNullableSerializableElement(descriptor, 10, ContentSerializer, content)
                        seen = seen or 0x400
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // Every element except "type" is required.
        if ((seen and 0x7fe) != 0x7fe) {
            // 0x7fe covers bits 1 to 10, so only type may be absent. Example: input without
            // ad_object (bit 0x100) leaves seen and 0x7fe at 0x6fe, and the exception reports that
            // element.
            throwMissingFieldException(seen, 0x7fe, descriptor)
        }
        // A decoded type is passed through. Otherwise the second call leaves it out so the
        // constructor default is used.
        return if (type != null) {
            AdShowMetricsPayload(
                type = type,
                timestamp = timestamp,
                ad_response_arrived_latency = adResponseLatency,
                ad_creative_render_latency = creativeRenderLatency,
                ad_render_e2e_latency = e2eLatency,
                ad_unit_id = adUnitId,
                device = device!!,
                app = app!!,
                ad_object = adObject!!,
                user = user,
                content = content,
            )
        } else {
            // This branch runs only when no type element was present in the input.
            AdShowMetricsPayload(
                timestamp = timestamp,
                ad_response_arrived_latency = adResponseLatency,
                ad_creative_render_latency = creativeRenderLatency,
                ad_render_e2e_latency = e2eLatency,
                ad_unit_id = adUnitId,
                device = device!!,
                app = app!!,
                ad_object = adObject!!,
                user = user,
                content = content,
            )
        }
    }
}
