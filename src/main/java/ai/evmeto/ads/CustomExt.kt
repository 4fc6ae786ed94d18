package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Custom Extensions
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.openrtb.CustomExt")
data class CustomExt(
    val w: Long? = null,
    val h: Long? = null,
    val creative_type: List<Int>? = null,
    val format: Int? = null
)

/** The name ImpSerializer uses for the serializer of [CustomExt]. */
internal val CustomExtSerializer: KSerializer<CustomExt> = CustomExt.serializer()
