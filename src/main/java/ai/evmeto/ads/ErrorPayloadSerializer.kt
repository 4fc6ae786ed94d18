/*
 * Converts ErrorPayload to and from a ten-field structure with kotlinx.serialization, nesting App
 * and Device through their own serializers. Encoding hands the field writing to
 * ErrorPayload.writeSelf between beginStructure and endStructure. Decoding fills one local per
 * field, either in fixed index order or by looping over the indices the format reports. It then
 * checks that code, stage and msg arrived and throws MissingFieldException for the first one that
 * did not.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.evmeto.ads

import ai.evmeto.ads.openrtb.App
import ai.evmeto.ads.openrtb.AppSerializer
import ai.evmeto.ads.openrtb.Device
import ai.evmeto.ads.openrtb.DeviceSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Внутренний класс-сериализатор для [ErrorPayload].
 *
 */
internal object ErrorPayloadSerializer : kotlinx.serialization.internal.GeneratedSerializer<ErrorPayload> {
    /**
     * Passing false marks code, stage, msg and ts as not optional. The other six may be absent.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.tracking.EvmetoErrorReporter.ErrorPayload", this, 10).also {
                it.addElement("bid", true)
                it.addElement("code", false)
                it.addElement("stage", false)
                it.addElement("msg", false)
                it.addElement("http", true)
                it.addElement("url", true)
                it.addElement("ad_unit_id", true)
                it.addElement("ts", false)
                it.addElement("app", true)
                it.addElement("device", true)
            }

    /**
     * The position of each serializer must match its descriptor index. The four required fields
     * use non-null serializers, and app and device reuse AppSerializer and DeviceSerializer,
     * wrapped as nullable.
     */
    override fun childSerializers() = arrayOf<kotlinx.serialization.KSerializer<*>>(String.serializer().nullable, String.serializer(), String.serializer(), String.serializer(), Int.serializer().nullable, String.serializer().nullable, String.serializer().nullable, Long.serializer(), AppSerializer.nullable, DeviceSerializer.nullable)

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ErrorPayload) {
        val compositeOutput = encoder.beginStructure(descriptor)
        ErrorPayload.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    /**
     * The required String fields start as null, so after decoding a null means the key never
     * arrived.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ErrorPayload {
        var index: Int
        var bid: String? = null
        var code: String? = null
        var stage: String? = null
        var msg: String? = null
        var http: Int? = null
        var url: String? = null
        var adUnitId: String? = null
        var ts: Long = 0L
        var app: App? = null
        var device: Device? = null
        when (val compositeDecoder = decoder.beginStructure(descriptor)) {
            else -> {
                // Both branches assign timestamp before it is used. In the looping branch it
                // starts from ts, so if no ts key arrives the payload gets 0.
                var timestamp: Long
                if (compositeDecoder.decodeSequentially()) {
                    bid = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), bid)
                    // Required fields are read with decodeStringElement rather than the nullable
                    // variant, so a null value in the input is not accepted for them.
                    code = compositeDecoder.decodeStringElement(descriptor, 1)
                    stage = compositeDecoder.decodeStringElement(descriptor, 2)
                    msg = compositeDecoder.decodeStringElement(descriptor, 3)
                    http = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, Int.serializer(), http)
                    url = compositeDecoder.decodeNullableSerializableElement(descriptor, 5, String.serializer(), url)
                    adUnitId = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, String.serializer(), adUnitId)
                    timestamp = compositeDecoder.decodeLongElement(descriptor, 7)
                    // The previous value (null on the first read) is passed in, so the decoder can
                    // use it if the key repeats.
                    app = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, AppSerializer, app)
                    device = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, DeviceSerializer, device)
                } else {
                    timestamp = ts
                    var loop = true
                    while (loop) {
                        // Indices arrive in whatever order the input has them. DECODE_DONE ends
                        // the loop, and any index outside 0 to 9 throws UnknownFieldException.
                        index = compositeDecoder.decodeElementIndex(descriptor)
                        when (index) {
                            kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> loop = false
                            0 -> bid = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), bid)
                            1 -> code = compositeDecoder.decodeStringElement(descriptor, 1)
                            2 -> stage = compositeDecoder.decodeStringElement(descriptor, 2)
                            3 -> msg = compositeDecoder.decodeStringElement(descriptor, 3)
                            4 -> http = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, Int.serializer(), http)
                            5 -> url = compositeDecoder.decodeNullableSerializableElement(descriptor, 5, String.serializer(), url)
                            6 -> adUnitId = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, String.serializer(), adUnitId)
                            7 -> timestamp = compositeDecoder.decodeLongElement(descriptor, 7)
                            8 -> app = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, AppSerializer, app)
                            9 -> device = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, DeviceSerializer, device)
                            else -> throw UnknownFieldException(index)
                        }
                    }
                }
                // endStructure must come after every element has been read and before the result
                // is built.
                compositeDecoder.endStructure(descriptor)
                // The checks run in argument order. For example, input that lacks both "code" and
                // "stage" throws MissingFieldException for "code", together with the descriptor's
                // serial name.
                return ErrorPayload(bid, code ?: throw MissingFieldException("code", descriptor.serialName), stage ?: throw MissingFieldException("stage", descriptor.serialName), msg ?: throw MissingFieldException("msg", descriptor.serialName), http, url, adUnitId, timestamp, app, device)
            }
        }
    }
}
