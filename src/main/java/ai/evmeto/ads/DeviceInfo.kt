/*
 * Holds seven device string fields for a custom serializer, which builds instances through the
 * internal constructor after checking the seen mask against 0x7F, and writes them back through
 * writeSelf one string element at a time.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Every field is required. The first is the advertising id, sent as "adid".
 */
@Serializable(with = DeviceInfoSerializer::class)
data class DeviceInfo(
    val adid: String,
    val ua: String,
    val ip: String,
    val os: String,
    val osv: String,
    val model: String,
    val connection: String,
) {
    /** Decoding constructor for [DeviceInfoSerializer]: all seven elements are required. */
    internal constructor(
        seen: Int, adid: String?, ua: String?, ip: String?, os: String?, osv: String?, model: String?, connection: String?,
        marker: SerializationConstructorMarker?,
    ) : this(adid.also { checkRequired(seen, 0x7F, DeviceInfoSerializer.descriptor) }!!, ua!!, ip!!, os!!, osv!!, model!!, connection!!)

    companion object {
        // Encodes the fields in constructor order, so list index i must match the descriptor's
        // element i; reordering the list would write values under the wrong names.
        internal fun writeSelf(self: DeviceInfo, output: CompositeEncoder, desc: SerialDescriptor) {
            listOf(self.adid, self.ua, self.ip, self.os, self.osv, self.model, self.connection)
                .forEachIndexed { i, value -> output.encodeStringElement(desc, i, value) }
        }
    }
}
