package ai.evmeto.ads

import android.graphics.Bitmap
import android.net.Uri

/**
 * Banner ad data entry: markup, rendered bitmap, billing URL, ad object and bid id.
 */
internal data class BannerAdEntry(
    val adMarkup: AdMarkup,
    val bitmap: Bitmap,
    val billingURL: Uri?,
    val adObject: AdObject?,
    val bidId: String?
)
