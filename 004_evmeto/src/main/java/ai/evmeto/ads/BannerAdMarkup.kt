package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be omitted; others are required.
 */
@Serializable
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
)
