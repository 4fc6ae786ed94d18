@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * OpenRTB regulations object (COPPA, GDPR, US privacy string); every field is optional.
 */
@Serializable(with = RegsSerializer::class)
data class Regs(
    val coppa: Int? = null,
    val gdpr: Int? = null,
    val us_privacy: String? = null,
) {
    /** Decoding constructor for [RegsSerializer]; every element is optional. */
    internal constructor(seen: Int, coppa: Int?, gdpr: Int?, us_privacy: String?, marker: SerializationConstructorMarker?) :
        this(coppa, gdpr, us_privacy)

    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: Regs, output: CompositeEncoder, desc: SerialDescriptor) {
            if (output.shouldEncodeElementDefault(desc, 0) || self.coppa != null) output.encodeNullableSerializableElement(desc, 0, Int.serializer(), self.coppa)
            if (output.shouldEncodeElementDefault(desc, 1) || self.gdpr != null) output.encodeNullableSerializableElement(desc, 1, Int.serializer(), self.gdpr)
            if (output.shouldEncodeElementDefault(desc, 2) || self.us_privacy != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), self.us_privacy)
        }
    }
}

/** The bid request's name for [Regs]. */
typealias OpenRtbRegs = Regs
