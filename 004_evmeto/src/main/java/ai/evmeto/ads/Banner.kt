package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Width and height, serialized under the field names w and h.
 */
@Serializable
public data class Banner( val w: Int,
                    val h: Int) {}
