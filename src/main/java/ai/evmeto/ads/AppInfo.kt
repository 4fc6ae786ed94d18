/*
 * Serializable app descriptor; its encoding is delegated to the custom AppInfoSerializer.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable(with = AppInfoSerializer::class)
data class AppInfo(
    val bundle: String,
    val ver: String,
    val sdkVer: String? = null,
    val content: Content? = null,
)
