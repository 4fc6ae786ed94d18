/*
 * Declares the impression record, whose fields are written by a custom serializer rather than
 * plugin-generated code. The companion's writeSelf emits each property at a fixed element index, 0
 * through 7 in constructor order, and hands nested objects to their own serializers. Optional
 * fields are omitted from output when null unless the encoder asks for defaults.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Only id is required; every other field defaults to null, so decoding tolerates input that omits
 * them.
 */
@Serializable(with = ImpressionSerializer::class)
data class Impression(
    val id: String,
    val tagid: String? = null,
    val interstitial: Interstitial? = null,
    val rewarded: Rewarded? = null,
    val banner: Banner? = null,
    val feed: Feed? = null,
    val bidfloor: Double? = null,
    val ad_type: AdType? = null
) {
    companion object {
        /** Writes id, then the non-null optional fields (all of them when defaults are encoded). */
        internal fun writeSelf(self: Impression, output: CompositeEncoder, desc: SerialDescriptor) {
            // Index 0 is written unconditionally because id has no default to skip.
            output.encodeStringElement(desc, 0, self.id)
            // Example: with tagid null and defaults not encoded, index 1 is skipped; with tagid
            // "x", it is written.
            if (output.shouldEncodeElementDefault(desc, 1) || self.tagid != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), self.tagid)
            if (output.shouldEncodeElementDefault(desc, 2) || self.interstitial != null) output.encodeNullableSerializableElement(desc, 2, InterstitialSerializer, self.interstitial)
            if (output.shouldEncodeElementDefault(desc, 3) || self.rewarded != null) output.encodeNullableSerializableElement(desc, 3, RewardedSerializer, self.rewarded)
            if (output.shouldEncodeElementDefault(desc, 4) || self.banner != null) output.encodeNullableSerializableElement(desc, 4, BannerSerializer, self.banner)
            if (output.shouldEncodeElementDefault(desc, 5) || self.feed != null) output.encodeNullableSerializableElement(desc, 5, FeedSerializer, self.feed)
            // A bidfloor of 0.0 is non-null, so it is still written.
            if (output.shouldEncodeElementDefault(desc, 6) || self.bidfloor != null) output.encodeNullableSerializableElement(desc, 6, Double.serializer(), self.bidfloor)
            if (output.shouldEncodeElementDefault(desc, 7) || self.ad_type != null) output.encodeNullableSerializableElement(desc, 7, AdType.serializer(), self.ad_type)
        }
    }
}

/** The bid request serializer's name for [Impression]. */
typealias Imp = Impression
