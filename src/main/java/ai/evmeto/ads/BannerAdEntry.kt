/*
 * Groups what a loaded banner needs: its markup, decoded bitmap, optional billing URI, ad object
 * and bid id, and the raw bid JSON.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import android.net.Uri
import kotlinx.serialization.json.JsonElement

internal data class BannerAdEntry(
    val adm: BannerAdMarkup,
    val bitmap: Bitmap,
    val billingUri: Uri?,
    val adObject: AdObject?,
    val bidId: String?,
    val rawJson: JsonElement
)

/** The show coroutine's name for [BannerAdEntry]. */
internal typealias BannerPayload = BannerAdEntry
