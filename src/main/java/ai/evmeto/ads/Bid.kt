/*
 * Serializable bid record in which impid and price are required and every other field defaults to
 * null.
 */
package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.Bid")
data class Bid(
    val bid_id: String? = null,
    val impid: String,
    val price: Double,
    val adm: String? = null,
    val iurl: String? = null,
    val burl: String? = null,
    val ext: Ext? = null
)
