/*
 * Carries optional bid extension data, such as a model name, a score and the campaign, advertiser
 * and ad group ids that BidLoadedHandler copies into the ad object, and writes it field by field
 * through a composite encoder.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable(with = ExtSerializer::class)
data class Ext(
    val ai_model: String? = null,
    val score: Double? = null,
    val campaign_id: String? = null,
    val advertiser_id: String? = null,
    val ad_group_id: String? = null
) {
    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: Ext, output: CompositeEncoder, desc: SerialDescriptor) {
            // Element indices 0 to 4 follow the constructor order and must match desc; for
            // example, Ext(score = 0.5) under a format that skips defaults writes only element 1.
            if (output.shouldEncodeElementDefault(desc, 0) || self.ai_model != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.ai_model)
            if (output.shouldEncodeElementDefault(desc, 1) || self.score != null) output.encodeNullableSerializableElement(desc, 1, Double.serializer(), self.score)
            if (output.shouldEncodeElementDefault(desc, 2) || self.campaign_id != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), self.campaign_id)
            if (output.shouldEncodeElementDefault(desc, 3) || self.advertiser_id != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.advertiser_id)
            // Index 4 is the last element, so a new field takes index 5 here and in the
            // descriptor.
            if (output.shouldEncodeElementDefault(desc, 4) || self.ad_group_id != null) output.encodeNullableSerializableElement(desc, 4, String.serializer(), self.ad_group_id)
        }
    }
}
