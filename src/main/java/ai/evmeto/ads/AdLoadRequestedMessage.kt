/*
 * Models the AdLoadRequested message for AdLoadRequestedMessageSerializer, whose element indices
 * put type at 0 and timestamp through content at 1 to 7. The decoding constructor passes the seen
 * bitmask and mask 0xFE (binary 11111110, bits 1 to 7) to checkRequired inside timestamp.also, so
 * with left-to-right argument evaluation that call runs before the !! casts. writeSelf writes the
 * elements in index order.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = AdLoadRequestedMessageSerializer::class)
data class AdLoadRequestedMessage(
    val timestamp: Long,
    val bid_floor: Double,
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val user: User?,
    val content: Content?,
    val type: String = "AdLoadRequested",
) {
    /** Decoding constructor for [AdLoadRequestedMessageSerializer]: every element but type (bit 0) is required. */
    internal constructor(
        seen: Int, type: String?, timestamp: Long, bid_floor: Double, ad_unit_id: String?, device: DeviceInfo?,
        app: AppInfo?, user: User?, content: Content?,
    ) : this(
        timestamp.also { checkRequired(seen, 0xFE, AdLoadRequestedMessageSerializer.descriptor) }, bid_floor,
        ad_unit_id!!, device!!, app!!, user, content, type ?: "AdLoadRequested",
    )

    companion object {
        /** Writes type only when it differs from its default (or when defaults are encoded), then the rest. */
        internal fun writeSelf(self: AdLoadRequestedMessage, output: CompositeEncoder, desc: SerialDescriptor) {
            // Element 0 is left out while it still equals "AdLoadRequested", unless the format
            // asks for defaults; a decoder then leaves bit 0 unset, and the decoding constructor
            // turns the null type back into the same default.
            if (output.shouldEncodeElementDefault(desc, 0) || self.type != "AdLoadRequested") output.encodeStringElement(desc, 0, self.type)
            output.encodeLongElement(desc, 1, self.timestamp)
            output.encodeDoubleElement(desc, 2, self.bid_floor)
            output.encodeStringElement(desc, 3, self.ad_unit_id)
            output.encodeSerializableElement(desc, 4, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 5, AppInfoSerializer, self.app)
            output.encodeNullableSerializableElement(desc, 6, UserSerializer, self.user)
            output.encodeNullableSerializableElement(desc, 7, ContentSerializer, self.content)
        }
    }
}
