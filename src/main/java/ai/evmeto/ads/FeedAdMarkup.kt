/*
 * Carries one feed ad's display fields through kotlinx.serialization via FeedAdMarkupSerializer.
 * Decoding calls the internal constructor with a bitmask of which elements were read, and encoding
 * calls writeSelf element by element. Both paths use element indices 0 to 9, which follow the
 * constructor's parameter order, so reordering or inserting a property means shifting the bit
 * masks and indices together.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Nullable fields may be absent from input, and an absent material_type becomes "image".
 */
@Serializable(with = FeedAdMarkupSerializer::class)
data class FeedAdMarkup(
    val image_url: String,
    val title: String,
    val price: String,
    val original_price: String? = null,
    val cta_text: String,
    val cta_url: String,
    val position_gravity: String? = null,
    val position_offset_y_dp: Int? = null,
    val material_url: String? = null,
    val material_type: String = "image",
) {
    /**
     * Decoding constructor for [FeedAdMarkupSerializer]: image_url, title, price, cta_text and
     * cta_url (bits 0, 1, 2, 4, 5) are required; material_type (bit 9) keeps its default unless read.
     */
    internal constructor(
        seen: Int, image_url: String?, title: String?, price: String?, original_price: String?, cta_text: String?,
        cta_url: String?, position_gravity: String?, position_offset_y_dp: Int?, material_url: String?,
        material_type: String?, marker: SerializationConstructorMarker?,
    ) : this(
        image_url.also { checkRequired(seen, 0x37, FeedAdMarkupSerializer.descriptor) }!!, title!!, price!!, original_price,
        cta_text!!, cta_url!!, position_gravity, position_offset_y_dp, material_url,
        if (seen and 0x200 != 0) material_type!! else "image",
    )

    companion object {
        // Writes the five required strings unconditionally. Each optional element is written only
        // when the encoder asks for defaults or the value differs from its default, so with
        // defaults off, an ad with all-null extras and material_type "image" emits just indices 0,
        // 1, 2, 4 and 5.
        internal fun writeSelf(self: FeedAdMarkup, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.image_url)
            output.encodeStringElement(desc, 1, self.title)
            output.encodeStringElement(desc, 2, self.price)
            // Null is this property's default, so a non-null original_price is always written.
            if (output.shouldEncodeElementDefault(desc, 3) || self.original_price != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.original_price)
            output.encodeStringElement(desc, 4, self.cta_text)
            output.encodeStringElement(desc, 5, self.cta_url)
            if (output.shouldEncodeElementDefault(desc, 6) || self.position_gravity != null) output.encodeNullableSerializableElement(desc, 6, String.serializer(), self.position_gravity)
            if (output.shouldEncodeElementDefault(desc, 7) || self.position_offset_y_dp != null) output.encodeNullableSerializableElement(desc, 7, Int.serializer(), self.position_offset_y_dp)
            if (output.shouldEncodeElementDefault(desc, 8) || self.material_url != null) output.encodeNullableSerializableElement(desc, 8, String.serializer(), self.material_url)
            // Compares against the same "image" literal that the decoding constructor substitutes,
            // so an omitted material_type decodes back to an equal object.
            if (output.shouldEncodeElementDefault(desc, 9) || self.material_type != "image") output.encodeStringElement(desc, 9, self.material_type)
        }
    }
}
