package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * w and h have no defaults, so decoding needs both keys.
 */
@Serializable
data class Feed(
    val w: Int,
    val h: Int,
)
