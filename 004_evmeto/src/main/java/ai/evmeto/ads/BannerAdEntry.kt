package ai.evmeto.ads

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.serialization.json.JsonElement

/**
 * Markup and bitmap are always present. Billing URL, ad object and bid id may be null.
 */
internal data class BannerAdEntry(
    val adm: BannerAdMarkup,
    val bitmap: Bitmap,
    val billingURL: Uri?,
    val adObject: AdObject?,
    val bidId: String?,
    val rawBidJson: JsonElement
)
