package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Only id is required; every other field defaults to null, so decoding tolerates input that omits
 * them.
 */
@Serializable
data class Impression(
    val id: String,
    val tagid: String? = null,
    val interstitial: Interstitial? = null,
    val rewarded: Rewarded? = null,
    val banner: Banner? = null,
    val feed: Feed? = null,
    val bidfloor: Double? = null,
    val ad_type: AdType? = null
)
