package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Serializable creative asset. Every field is optional and defaults to null.
 */
@Serializable(with = AdmAssetSerializer::class)
public data class AdmAsset(
    val creative_url: String? = null,
    val image_url: String? = null,
    val title: String? = null,
    val description: String? = null,
    val price: String? = null,
    val original_price: String? = null,
    val rate_points: Double? = null,
    val rate_desc: String? = null,
    val background_material_url: String? = null,
    val background_material_type: String? = null,
    val position_gravity: String? = null,
    val position_offset_y_dp: Int? = null,
    val category: String? = null,
) {
    // The camelCase names AdmAssetSerializer reads.
    internal val creativeUrl get() = creative_url
    internal val imageUrl get() = image_url
    internal val originalPrice get() = original_price
    internal val ratePoints get() = rate_points
    internal val rateDesc get() = rate_desc
    internal val backgroundMaterialUrl get() = background_material_url
    internal val backgroundMaterialType get() = background_material_type
    internal val positionGravity get() = position_gravity
    internal val positionOffsetYDp get() = position_offset_y_dp

    /**
     * Replaces the generated data-class text so logs read "EvmetoAdmAsset(...)" rather than the
     * class name, keeping constructor field order. Null fields print as "null", so title = null
     * gives "title=null".
     */
    override fun toString(): String =
        "EvmetoAdmAsset(creative_url=" + creative_url + ", image_url=" + image_url + ", title=" + title +
            ", description=" + description + ", price=" + price + ", original_price=" + original_price +
            ", rate_points=" + rate_points + ", rate_desc=" + rate_desc + ", background_material_url=" +
            background_material_url + ", background_material_type=" + background_material_type +
            ", position_gravity=" + position_gravity + ", position_offset_y_dp=" + position_offset_y_dp +
            ", category=" + category + ")"
}
