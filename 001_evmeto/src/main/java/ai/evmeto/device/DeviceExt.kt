/*
 * Holds optional device attributes for kotlinx serialization; every field defaults to null, so any
 * subset can be set and keys match property names.
 */
package ai.evmeto.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceExt(
    val idfv: String? = null,
    val ifa_type: String? = null,
    val device_id: String? = null,
    val language: String? = null,
    val langb: String? = null,
    val region: String? = null,
    val utcoffset: Int? = null,
    val timezone: String? = null,
    val developer_mode: Int? = null,
    val rooted: Int? = null,
)
