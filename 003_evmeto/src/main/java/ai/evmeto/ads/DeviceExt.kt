package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so an empty object decodes.
 */
@Serializable
data class DeviceExt(
    val idfv: String? = null,
    val ifa_type: String? = null
)
