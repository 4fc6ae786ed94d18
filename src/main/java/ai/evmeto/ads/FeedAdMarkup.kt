package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Nullable fields may be absent from input, and an absent material_type becomes "image".
 */
@Serializable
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
)
