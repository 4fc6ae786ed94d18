package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Optional per-user fields.
 *
 * null = no value sent; absent from the serialized JSON body.
 */
@Serializable
data class UserExt(
    /** Hashed user email. */
    val hashed_email: String? = null,
    /** True when the user is a paid user. */
    val is_paid_user: Boolean? = null,
    /** Age range bucket. */
    val age_range: Int? = null,
    /** Maximum-ads-in-one-drama rule threshold. */
    val maximum_ads_in_one_drama: Int? = null,
    /** Drama watch history for the maximum-ads-in-one-drama rule. */
    val drama_watch_history: List<DramaRecord>? = null,
)
