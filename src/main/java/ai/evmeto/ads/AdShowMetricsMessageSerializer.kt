/*
 * Hand-written kotlinx serializer for the ad-show metrics report, with eleven elements of which
 * only type may be absent. serialize opens a structure and lets AdShowMetricsMessage.writeSelf
 * write the fields. deserialize reads either in declaration order or by element index and records
 * each element it sees as one bit in an Int. It then throws MissingFieldException naming every
 * absent required element, or else builds the message and lets the class default stand in for an
 * absent type. Indices 0 to 10 tie the descriptor, childSerializers and both decode branches
 * together, so their order must match.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.json.JsonElement

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object AdShowMetricsMessageSerializer : GeneratedSerializer<AdShowMetricsMessage> {
    /**
     * The serial name appears in MissingFieldException messages. user and content are nullable but
     * not optional, so their keys must be present even when the value is null.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdShowMetricsMessage") {
            element("type", String.serializer().descriptor, isOptional = true)
            element("timestamp", Long.serializer().descriptor, isOptional = false)
            element("ad_response_arrived_latency", Double.serializer().descriptor, isOptional = false)
            element("ad_creative_render_latency", Double.serializer().descriptor, isOptional = false)
            element("ad_render_e2e_latency", Double.serializer().descriptor, isOptional = false)
            element("ad_unit_id", String.serializer().descriptor, isOptional = false)
            element("device", DeviceInfoSerializer.descriptor, isOptional = false)
            element("app", AppInfoSerializer.descriptor, isOptional = false)
            element("ad_object", JsonElement.serializer().descriptor, isOptional = false)
            element("user", UserSerializer.nullable.descriptor, isOptional = false)
            element("content", ContentSerializer.nullable.descriptor, isOptional = false)
        }

    /**
     * One serializer per descriptor index, in the same order; index 0 is a non-null String even
     * though its element is optional.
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
        JsonElement.serializer(),
        UserSerializer.nullable,
        ContentSerializer.nullable,
    )

    /**
     * writeSelf decides which elements to emit; this method only brackets them between
     * beginStructure and endStructure.
     */
    override fun serialize(encoder: Encoder, value: AdShowMetricsMessage) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        AdShowMetricsMessage.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdShowMetricsMessage {
        val decoder: CompositeDecoder = decoder.beginStructure(descriptor)

        // seen collects one bit per decoded element index, from 0x1 for type up to 0x400 for
        // content.
        var seen = 0
        var type: String? = null
        var timestamp: Long? = null
        var adResponseArrivedLatency: Double? = null
        var adCreativeRenderLatency: Double? = null
        var adRenderE2eLatency: Double? = null
        var adUnitId: String? = null
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var ad_object: JsonElement? = null
        var user: User? = null
        var content: Content? = null

        // Formats that read in declaration order get every element decoded by position, so all
        // eleven bits (0x7FF) count as seen.
        if (decoder.decodeSequentially()) {
            type = decoder.decodeStringElement(descriptor, 0)
            timestamp = decoder.decodeLongElement(descriptor, 1)
            adResponseArrivedLatency = decoder.decodeDoubleElement(descriptor, 2)
            adCreativeRenderLatency = decoder.decodeDoubleElement(descriptor, 3)
            adRenderE2eLatency = decoder.decodeDoubleElement(descriptor, 4)
            adUnitId = decoder.decodeStringElement(descriptor, 5)
            device = decoder.decodeSerializableElement(descriptor, 6, DeviceInfoSerializer, device)
            app = decoder.decodeSerializableElement(descriptor, 7, AppInfoSerializer, app)
            ad_object = decoder.decodeSerializableElement(descriptor, 8, JsonElement.serializer(), ad_object)
            user = decoder.decodeNullableSerializableElement(descriptor, 9, UserSerializer, user)
            content = decoder.decodeNullableSerializableElement(descriptor, 10, ContentSerializer, content)
            seen = 0x7FF
        } else {
            // Element i sets bit 1 shl i, so decoding ad_unit_id at index 5 sets 0x20. Any index
            // other than 0 to 10 or DECODE_DONE throws UnknownFieldException.
            while (true) {
                when (val i = decoder.decodeElementIndex(descriptor)) {
                    0 -> { type = decoder.decodeStringElement(descriptor, 0); seen = seen or 0x1 }
                    1 -> { timestamp = decoder.decodeLongElement(descriptor, 1); seen = seen or 0x2 }
                    2 -> { adResponseArrivedLatency = decoder.decodeDoubleElement(descriptor, 2); seen = seen or 0x4 }
                    3 -> { adCreativeRenderLatency = decoder.decodeDoubleElement(descriptor, 3); seen = seen or 0x8 }
                    4 -> { adRenderE2eLatency = decoder.decodeDoubleElement(descriptor, 4); seen = seen or 0x10 }
                    5 -> { adUnitId = decoder.decodeStringElement(descriptor, 5); seen = seen or 0x20 }
                    6 -> { device = decoder.decodeSerializableElement(descriptor, 6, DeviceInfoSerializer, device); seen = seen or 0x40 }
                    7 -> { app = decoder.decodeSerializableElement(descriptor, 7, AppInfoSerializer, app); seen = seen or 0x80 }
                    8 -> { ad_object = decoder.decodeSerializableElement(descriptor, 8, JsonElement.serializer(), ad_object); seen = seen or 0x100 }
                    9 -> { user = decoder.decodeNullableSerializableElement(descriptor, 9, UserSerializer, user); seen = seen or 0x200 }
                    10 -> { content = decoder.decodeNullableSerializableElement(descriptor, 10, ContentSerializer, content); seen = seen or 0x400 }
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        // endStructure runs before validation, so the whole object is consumed even when the check
        // below throws.
        decoder.endStructure(descriptor)

        // Every element except "type" must be present in the input.
        val requiredMask = 0x7FE
        // Worked case: input lacking only ad_unit_id leaves seen at 0x7DF. 0x7DF and 0x7FE gives
        // 0x7DE, not 0x7FE, so the filter below finds index 5 and the exception lists ad_unit_id.
        if ((seen and requiredMask) != requiredMask) {
            // Each index whose bit is required but unset is mapped to its element name, so one
            // exception reports all absent fields at once.
            val missing = (0 until descriptor.elementsCount)
                .filter { (requiredMask and (1 shl it)) != 0 && (seen and (1 shl it)) == 0 }
                .map { descriptor.getElementName(it) }
            throw MissingFieldException(missing, descriptor.serialName)
        }

        // An absent "type" falls back to the class default.
        return if ((seen and 0x1) != 0) {
            // The mask check has passed, so each required variable holds a decoded value and the
            // !! unwraps succeed; user and content may still be null.
            AdShowMetricsMessage(
                type = type!!,
                timestamp = timestamp!!,
                adResponseArrivedLatency = adResponseArrivedLatency!!,
                adCreativeRenderLatency = adCreativeRenderLatency!!,
                adRenderE2eLatency = adRenderE2eLatency!!,
                adUnitId = adUnitId!!,
                device = device!!,
                app = app!!,
                ad_object = ad_object!!,
                user = user,
                content = content,
            )
        } else {
            AdShowMetricsMessage(
                timestamp = timestamp!!,
                adResponseArrivedLatency = adResponseArrivedLatency!!,
                adCreativeRenderLatency = adCreativeRenderLatency!!,
                adRenderE2eLatency = adRenderE2eLatency!!,
                adUnitId = adUnitId!!,
                device = device!!,
                app = app!!,
                ad_object = ad_object!!,
                user = user,
                content = content,
            )
        }
    }
}
