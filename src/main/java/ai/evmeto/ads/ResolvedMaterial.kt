/*
 * Carries resolved material as one value: optional image, video, remote, bundle and zip sources,
 * optional cards, placement, and total asset size.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import java.io.File

/**
 * Only ctaUrl has no default, so every construction must pass it, even as null.
 */
data class ResolvedMaterial(
    val ctaUrl: String?,
    val imageBitmap: Bitmap? = null,
    val videoUrl: String? = null,
    val videoFile: File? = null,

    val remoteUrl: String? = null,
    val bundleDir: File? = null,
    val imageUrl: String? = null,
    val zipUrl: String? = null,

    val customCard: CustomCard? = null,
    val promoCard: PromoCard? = null,

    val positionGravity: String? = null,
    val positionOffsetYDp: Int = 0,

    /** Total size of the resolved assets in bytes */
    val assetBytes: Long = 0
)
