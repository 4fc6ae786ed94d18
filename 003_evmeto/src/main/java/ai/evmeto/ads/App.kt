package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so partial objects still decode.
 */
@Serializable
data class App(
    val id: String? = null,
    val name: String? = null,
    val bundle: String? = null,
    val ver: String? = null,
    val content: Content? = null,
)
