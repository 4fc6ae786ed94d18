package ai.evmeto.ads.openrtb

import ai.evmeto.ads.DeviceExt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * OpenRTB device object of the bid request and the error report. Every field defaults to null,
 * so unknown values are left out of the JSON.
 */
@Serializable
data class Device(
    val ua: String? = null,
    val os: String? = null,
    val osv: String? = null,
    val make: String? = null,
    val model: String? = null,
    /** OpenRTB device type: 1 unknown, 4 phone, 5 tablet, 7 connected TV. */
    val devicetype: Int? = null,
    /** OpenRTB connection type: 1 ethernet, 2 wifi, 3 cellular. */
    val connectiontype: Int? = null,
    val ifa: String? = null,
    val ext: DeviceExt? = null,
    val w: Long? = null,
    val h: Long? = null,
)

/** The name ErrorPayloadSerializer uses for the serializer of [Device]. */
internal val DeviceSerializer: KSerializer<Device> = Device.serializer()
