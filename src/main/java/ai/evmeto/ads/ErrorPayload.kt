/*
 * Describes an error report with code, stage, message and timestamp, plus an optional bid, HTTP
 * status, URL, ad unit and nested app and device objects, and writes it field by field through a
 * CompositeEncoder. Required and optional fields interleave: elements 1 to 3 and 7 are always
 * written, and the others only when non-null or when the format encodes defaults.
 */
package ai.evmeto.ads

import ai.evmeto.ads.openrtb.App
import ai.evmeto.ads.openrtb.Device
import ai.evmeto.ads.openrtb.DeviceSerializer
import ai.evmeto.ads.openrtb.AppSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Decoding fails unless code, stage, msg and ts are present.
 */
@Serializable(with = ErrorPayloadSerializer::class)
data class ErrorPayload(
    val bid: String? = null,
    val code: String,
    val stage: String,
    val msg: String,
    val http: Int? = null,
    val url: String? = null,
    val ad_unit_id: String? = null,
    val ts: Long,
    val app: App? = null,
    val device: ai.evmeto.ads.openrtb.Device? = null
) {
    companion object {
        /** Writes the required fields and the non-null optional ones (all when defaults are encoded). */
        internal fun writeSelf(self: ErrorPayload, output: CompositeEncoder, desc: SerialDescriptor) {
            // bid at index 0 is optional even though it precedes the required fields, so a null
            // bid is omitted under the usual Json settings.
            if (output.shouldEncodeElementDefault(desc, 0) || self.bid != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.bid)
            // code, stage and msg have no default, so they are written unconditionally with the
            // primitive string encoder.
            output.encodeStringElement(desc, 1, self.code)
            output.encodeStringElement(desc, 2, self.stage)
            output.encodeStringElement(desc, 3, self.msg)
            if (output.shouldEncodeElementDefault(desc, 4) || self.http != null) output.encodeNullableSerializableElement(desc, 4, Int.serializer(), self.http)
            if (output.shouldEncodeElementDefault(desc, 5) || self.url != null) output.encodeNullableSerializableElement(desc, 5, String.serializer(), self.url)
            if (output.shouldEncodeElementDefault(desc, 6) || self.ad_unit_id != null) output.encodeNullableSerializableElement(desc, 6, String.serializer(), self.ad_unit_id)
            // ts is a required Long that sits between the optional ad_unit_id and app, so index 7
            // must match its descriptor position.
            output.encodeLongElement(desc, 7, self.ts)
            // Nested app and device are handed to AppSerializer and DeviceSerializer, which decide
            // how their own fields are written; a null value produces an explicit null only when
            // defaults are encoded.
            if (output.shouldEncodeElementDefault(desc, 8) || self.app != null) output.encodeNullableSerializableElement(desc, 8, AppSerializer, self.app)
            if (output.shouldEncodeElementDefault(desc, 9) || self.device != null) output.encodeNullableSerializableElement(desc, 9, DeviceSerializer, self.device)
        }
    }
}
