/*
 * Lists the ad formats, serialized under lowercase names such as "banner" rather than their
 * constant names.
 */
package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.AdType")
enum class AdType {
    @SerialName("banner")
    BANNER,
    @SerialName("feed")
    FEED,
    @SerialName("rewarded")
    REWARDED,
    @SerialName("interstitial")
    INTERSTITIAL
}
