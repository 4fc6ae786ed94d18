package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable product entry with an optional name and icon URL; both default to null.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.render.EvmetoAdmProduct")
internal data class AdmProduct(
    val product_name: String? = null,
    val icon_url: String? = null,
)
