package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured ad markup. Every field is optional on the wire; keys are snake_case.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.render.EvmetoAdm")
internal data class AdMarkup(
    val asset: EvmetoAdmAsset? = null,
    val product: AdmProduct? = null,
    // A JSON number on the wire.
    @SerialName("creative_type") val creativeType: Int? = null,
    @SerialName("cta_text") val ctaText: String? = null,
    @SerialName("min_view_duration") val minViewDuration: Long? = null,
    @SerialName("max_view_duration") val maxViewDuration: Long? = null,
    @SerialName("ad_playback_time") val adPlaybackTime: Long? = null,
    @SerialName("auto_close") val autoClose: Boolean? = null,
    val imptrack: String? = null,
    val clicktrack: String? = null,
    // Per-event tracking map.
    val eventtrack: Map<String, String>? = null,
)
