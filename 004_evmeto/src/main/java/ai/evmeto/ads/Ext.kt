package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable
data class Ext(
    val ai_model: String? = null,
    val score: Double? = null,
    val campaign_id: String? = null,
    val advertiser_id: String? = null,
    val ad_group_id: String? = null
)
