package ai.evmeto.ads

import android.graphics.Bitmap

/**
 * The card of a custom creative (creative_type 6), also the end card of AppCardView: product
 * image, title, rating, prices, description and call to action, over an optional background
 * image or video. Bitmaps are set when prefetched, otherwise only the URLs.
 */
data class CustomCard(
    val title: String? = null,
    val adDescription: String? = null,
    val currentPrice: String? = null,
    val originalPrice: String? = null,
    val rating: Double? = null,
    val ratingLabel: String? = null,
    val ctaText: String? = null,
    val ctaUrl: String? = null,
    val productThumbnail: Bitmap? = null,
    val thumbnailUrl: String? = null,
    val backgroundBitmap: Bitmap? = null,
    val backgroundImageUrl: String? = null,
    val backgroundVideoUrl: String? = null,
) {
    // AppCardView's names for the same fields.
    val description: String? get() = adDescription
    val price: String? get() = currentPrice
    val ratePoints: Double? get() = rating
    val rateDesc: String? get() = ratingLabel
    val imageBitmap: Bitmap? get() = productThumbnail
    val imageUrl: String? get() = thumbnailUrl
}

/** MaterialResolver's and RenderContext's name for [CustomCard]. */
typealias CustomCardData = CustomCard
