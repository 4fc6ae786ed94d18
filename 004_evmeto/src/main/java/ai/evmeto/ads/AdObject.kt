package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Property names are used as the JSON keys as written. event_ts can be reassigned, and ad_type
 * defaults to null.
 */
@Serializable
data class AdObject(
    val creative_url: String,
    val campaign_id: String,
    val advertiser_id: String,
    val ad_group_id: String,
    var event_ts: Long,

    val ad_type: AdType? = null,
)
