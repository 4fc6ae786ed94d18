/*
 * Defines the ad record carried in ad messages and the hand-written hooks its custom serializer
 * uses. A decoding constructor rejects input missing any required field. writeSelf encodes the
 * fields by element index 0 to 5, which follows the constructor's parameter order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * event_ts is the only mutable field, so the time can be restamped on an existing instance.
 * ad_type is the only optional field and defaults to null.
 */
@Serializable(with = AdObjectSerializer::class)
data class AdObject(
    val creative_url: String,
    val campaign_id: String,
    val advertiser_id: String,
    val ad_group_id: String,
    var event_ts: Long,

    val ad_type: AdType? = null,
) {
    /** Decoding constructor for [AdObjectSerializer]: bits 0 to 4 of [seen] are required. */
    internal constructor(
        seen: Int, creative_url: String?, campaign_id: String?, advertiser_id: String?, ad_group_id: String?,
        event_ts: Long, ad_type: AdType?, marker: SerializationConstructorMarker?,
    ) : this(
        creative_url.also { checkRequired(seen, 0x1F, AdObjectSerializer.descriptor) }!!, campaign_id!!, advertiser_id!!, ad_group_id!!, event_ts, ad_type,
    )

    companion object {
        /** Writes the required fields, then ad_type when set (or when defaults are encoded). */
        internal fun writeSelf(self: AdObject, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.creative_url)
            output.encodeStringElement(desc, 1, self.campaign_id)
            output.encodeStringElement(desc, 2, self.advertiser_id)
            output.encodeStringElement(desc, 3, self.ad_group_id)
            output.encodeLongElement(desc, 4, self.event_ts)
            // A null ad_type is left out of the output unless the encoder asks for defaults, so
            // omitting it decodes back to null.
            if (output.shouldEncodeElementDefault(desc, 5) || self.ad_type != null) output.encodeNullableSerializableElement(desc, 5, AdType.serializer(), self.ad_type)
        }
    }
}
