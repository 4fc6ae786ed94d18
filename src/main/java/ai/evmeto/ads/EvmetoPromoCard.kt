/*
 * Carries one promo card's data: an icon as a bitmap or URL with a prefetch flag, a title, and
 * call-to-action text and URL.
 */
package ai.evmeto.ads

import android.graphics.Bitmap

data class EvmetoPromoCard(
    val iconBitmap: Bitmap?,
    val iconUrl: String?,
    val iconPrefetched: Boolean,
    val title: String?,
    val ctaText: String?,
    val ctaUrl: String?,
)

/** The renderers' name for [EvmetoPromoCard]. */
typealias PromoCard = EvmetoPromoCard
