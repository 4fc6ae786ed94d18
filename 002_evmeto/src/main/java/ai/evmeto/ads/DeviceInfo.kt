package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Only idfv may be missing from the input, and then it becomes null.
 */
@Serializable
data class DeviceInfo(
    val ifa: String,
    val ua: String,
    val ip: String,
    val os: String,
    val osv: String,
    val model: String,
    val connection: String,
    val idfv: String? = null
)
