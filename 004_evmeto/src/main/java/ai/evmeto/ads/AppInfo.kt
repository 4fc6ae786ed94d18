package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * sdk_ver and content default to null, so they may be absent.
 */
@Serializable
data class AppInfo(
    val bundle: String,
    val ver: String,
    val sdk_ver: String? = null,
    val content: Content? = null,
)
