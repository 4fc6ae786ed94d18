package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.render.EvmetoAdmProduct")
data class AdmProduct(
    val product_name: String? = null,
    val icon_url: String? = null,
) {
    /**
     * The printed name is EvmetoAdmProduct, not the class name AdmProduct.
     */
    override fun toString(): String = "EvmetoAdmProduct(product_name=$product_name, icon_url=$icon_url)"
}
