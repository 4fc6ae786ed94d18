package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Has no properties, so it encodes as an empty structure.
 */
@Serializable
class EmptyContent {
    companion object
}
