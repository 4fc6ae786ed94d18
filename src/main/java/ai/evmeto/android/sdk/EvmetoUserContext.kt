package ai.evmeto.android.sdk

import ai.evmeto.ads.UserContextSerializer
import kotlinx.serialization.Serializable

/**
 * User metadata for ad targeting.
 *
 * Every field is optional; null fields are left out when serialized.
 */
@Serializable(with = UserContextSerializer::class)
data class EvmetoUserContext(
    val userId: String? = null,
    val hashedEmail: String? = null,
    val isPaidUser: Boolean? = null,
    val age: Int? = null,
    val gender: String? = null,
    val dramaWatchHistory: List<EvmetoDramaRecord>? = null,
    val maximumAdsInOneDrama: Int? = null,
)
