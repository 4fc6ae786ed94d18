/*
 * Describes a rendered ad's creative, product, timing, tracking and close behaviour as a
 * kotlinx.serialization data class whose fields all default to null, so absent JSON keys decode
 * cleanly.
 */
package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property names are snake_case, so they match the JSON keys directly. The class's serial name,
 * not its Kotlin name, would appear as the type tag in polymorphic output.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.render.EvmetoAdm")
data class AdMarkup(
    val asset: AdmAsset? = null,
    val product: AdmProduct? = null,
    val creative_type: Int? = null,
    val cta_text: String? = null,
    val min_view_duration: Long? = null,
    val max_view_duration: Long? = null,
    val ad_playback_time: Long? = null,
    val auto_close: Boolean? = null,
    val imptrack: String? = null,
    val clicktrack: String? = null,
    val eventtrack: Map<String, String>? = null
) {
    /**
     * Output is labelled EvmetoAdm, not the class name.
     */
    override fun toString(): String =
        "EvmetoAdm(asset=$asset, product=$product, creative_type=$creative_type, cta_text=$cta_text, " +
            "min_view_duration=$min_view_duration, max_view_duration=$max_view_duration, " +
            "ad_playback_time=$ad_playback_time, auto_close=$auto_close, imptrack=$imptrack, " +
            "clicktrack=$clicktrack, eventtrack=$eventtrack)"
}
