/*
 * Holds optional device extension attributes and writes them through a kotlinx.serialization
 * CompositeEncoder, one element per field at indices 0 to 9 in constructor order. writeSelf gets
 * an encoder whose structure is already open, so beginning and ending the structure is left to its
 * caller.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Every field defaults to null, so any subset can be set; flags are Int, not Boolean.
 */
@Serializable(with = DeviceExtSerializer::class)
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
) {
    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: DeviceExt, output: CompositeEncoder, desc: SerialDescriptor) {
            // The list position doubles as the element index, so these six strings must stay in
            // the descriptor's order for indices 0 to 5.
            val strings = listOf(self.idfv, self.ifa_type, self.device_id, self.language, self.langb, self.region)
            // A null is skipped unless the format encodes defaults; with Json's default settings,
            // DeviceExt(language = "en") emits only element 3.
            strings.forEachIndexed { i, v ->
                if (output.shouldEncodeElementDefault(desc, i) || v != null) output.encodeNullableSerializableElement(desc, i, String.serializer(), v)
            }
            // The Int and String fields follow at fixed indices 6 to 9, each with its own type's
            // serializer.
            if (output.shouldEncodeElementDefault(desc, 6) || self.utcoffset != null) output.encodeNullableSerializableElement(desc, 6, Int.serializer(), self.utcoffset)
            if (output.shouldEncodeElementDefault(desc, 7) || self.timezone != null) output.encodeNullableSerializableElement(desc, 7, String.serializer(), self.timezone)
            if (output.shouldEncodeElementDefault(desc, 8) || self.developer_mode != null) output.encodeNullableSerializableElement(desc, 8, Int.serializer(), self.developer_mode)
            if (output.shouldEncodeElementDefault(desc, 9) || self.rooted != null) output.encodeNullableSerializableElement(desc, 9, Int.serializer(), self.rooted)
        }
    }
}
