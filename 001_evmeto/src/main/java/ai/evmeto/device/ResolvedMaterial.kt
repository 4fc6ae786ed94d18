/*
 * Gathers what was resolved for one piece of material: a nullable click URL, optional image,
 * video, bundle, zip or card sources, placement hints and a byte count.
 */
package ai.evmeto.device

import android.graphics.Bitmap
import java.io.File

/**
 * Only ctaUrl must be passed; every other field defaults to null, except positionOffsetYDp and
 * assetBytes, which default to zero.
 */
internal data class ResolvedMaterial(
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
    val assetBytes: Long = 0,
)
