/*
 * Describes a banner ad's content and placement, and how it passes through serialization with a
 * custom serializer. Decoding goes through the internal constructor, which checks the seen-element
 * bits before forwarding to the primary constructor. Encoding goes through writeSelf, which writes
 * the elements by index in declaration order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Nullable fields default to null and may be omitted; others are required.
 */
@Serializable(with = BannerAdMarkupSerializer::class)
data class BannerAdMarkup(
    val image_url: String,
    val title: String,
    val price: String,
    val original_price: String? = null,
    val cta_text: String,
    val cta_url: String,
    val playback_positions: List<String>? = null,
    val position_gravity: String? = null,
    val position_offset_y_dp: Int? = null
) {
    /**
     * Decoding constructor for [BannerAdMarkupSerializer]: image_url, title, price, cta_text and
     * cta_url (bits 0, 1, 2, 4, 5) are required. The serializer types its playback_positions local
     * as a list of Int, but the list it decodes (see [`$childSerializers`]) holds the "start,end"
     * strings.
     */
    @Suppress("UNCHECKED_CAST")
    internal constructor(
        seen: Int, image_url: String?, title: String?, price: String?, original_price: String?, cta_text: String?,
        cta_url: String?, playback_positions: List<*>?, position_gravity: String?, position_offset_y_dp: Int?,
        marker: SerializationConstructorMarker?,
    ) : this(
        image_url.also { checkRequired(seen, 0x37, BannerAdMarkupSerializer.descriptor) }!!, title!!, price!!, original_price,
        cta_text!!, cta_url!!, playback_positions as List<String>?, position_gravity, position_offset_y_dp,
    )

    /**
     * Each child serializer is wrapped in lazy, so none is built until something first reads it.
     */
    companion object {
        /** Element serializers built on first use; index 6 serves playback_positions. */
        internal val `$childSerializers`: Array<Lazy<KSerializer<*>>> =
            Array(9) { i -> lazy { if (i == 6) ListSerializer(String.serializer()) else String.serializer() } }

        // Elements are written in index order 0 to 8 to match the descriptor. The required strings
        // are always written, while each nullable element is written only when it is non-null or
        // the encoder asks for defaults.
        internal fun writeSelf(self: BannerAdMarkup, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.image_url)
            output.encodeStringElement(desc, 1, self.title)
            output.encodeStringElement(desc, 2, self.price)
            // For example, with original_price null and an encoder that skips defaults, element 3
            // is left out entirely, so the output carries no original_price element.
            if (output.shouldEncodeElementDefault(desc, 3) || self.original_price != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.original_price)
            output.encodeStringElement(desc, 4, self.cta_text)
            output.encodeStringElement(desc, 5, self.cta_url)
            // The list is written with the same string-list serializer that child index 6 uses, so
            // each "start,end" entry is encoded as a string.
            if (output.shouldEncodeElementDefault(desc, 6) || self.playback_positions != null) output.encodeNullableSerializableElement(desc, 6, ListSerializer(String.serializer()), self.playback_positions)
            if (output.shouldEncodeElementDefault(desc, 7) || self.position_gravity != null) output.encodeNullableSerializableElement(desc, 7, String.serializer(), self.position_gravity)
            // The offset is encoded with the Int serializer, so it appears as a number rather than
            // as text.
            if (output.shouldEncodeElementDefault(desc, 8) || self.position_offset_y_dp != null) output.encodeNullableSerializableElement(desc, 8, Int.serializer(), self.position_offset_y_dp)
        }
    }
}
