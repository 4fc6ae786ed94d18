/*
 * Holds the fields of one ad-load response message and the two paths a serializer uses to cross
 * it: writeSelf writes elements 0–9 into an already begun structure, and the mask constructor
 * rebuilds the object after decoding. The constructor hands the mask, 0x3FE (bits 1–9) and the
 * serializer's descriptor to checkRequired before the primary constructor runs. It then fills a
 * missing type with the default and applies the non-null assertions.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonElement

/**
 * Because "type" has a default, input may omit it. Whether it is written on output depends on the
 * format's encodeDefaults setting.
 */
@Serializable(with = AdLoadReceivedValidResponseMessageSerializer::class)
internal data class AdLoadReceivedValidResponseMessage(
    val type: String = "AdLoadReceivedValidResponse",
    val timestamp: Long,
    val bid_floor: Double,
    val response_id: String?,
    val ad_unit_id: String,
    @Serializable(with = DeviceInfoSerializer::class)
    val device: DeviceInfo,
    @Serializable(with = AppInfoSerializer::class)
    val app: AppInfo,
    val ad_object: JsonElement,
    @Serializable(with = UserSerializer::class)
    val user: User?,
    @Serializable(with = ContentSerializer::class)
    val content: Content?,
) {
    /** Decoding constructor for [AdLoadReceivedValidResponseMessageSerializer]: every element but type (bit 0) is required. */
    constructor(
        seen: Int, type: String?, timestamp: Long, bid_floor: Double, response_id: String?, ad_unit_id: String?,
        device: DeviceInfo?, app: AppInfo?, ad_object: JsonElement?, user: User?, content: Content?,
        marker: SerializationConstructorMarker?,
    ) : this(
        type ?: "AdLoadReceivedValidResponse", timestamp.also { checkRequired(seen, 0x3FE, AdLoadReceivedValidResponseMessageSerializer.descriptor) },
        bid_floor, response_id, ad_unit_id!!, device!!, app!!, ad_object!!, user, content,
    )

    /**
     * writeSelf's indices 0–9 must follow the element order of the descriptor it is given, since
     * each encode call names its element by index.
     */
    companion object {
        /** Writes type only when it differs from its default (or when defaults are encoded), then the rest. */
        internal fun writeSelf(self: AdLoadReceivedValidResponseMessage, output: CompositeEncoder, desc: SerialDescriptor) {
            // A type of "X" is written even when defaults are not encoded, while the default
            // string is dropped unless the encoder asks for it.
            if (output.shouldEncodeElementDefault(desc, 0) || self.type != "AdLoadReceivedValidResponse") output.encodeStringElement(desc, 0, self.type)
            output.encodeLongElement(desc, 1, self.timestamp)
            output.encodeDoubleElement(desc, 2, self.bid_floor)
            // A null response_id is still handed to the encoder as element 3, not skipped.
            output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.response_id)
            output.encodeStringElement(desc, 4, self.ad_unit_id)
            output.encodeSerializableElement(desc, 5, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 6, AppInfoSerializer, self.app)
            output.encodeSerializableElement(desc, 7, JsonElement.serializer(), self.ad_object)
            // user and content go through the nullable call, so a null is handed to the encoder
            // rather than left out.
            output.encodeNullableSerializableElement(desc, 8, UserSerializer, self.user)
            output.encodeNullableSerializableElement(desc, 9, ContentSerializer, self.content)
        }
    }
}
