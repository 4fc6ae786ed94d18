/*
 * Holds one bid impression record, with a hand-written decoding constructor and encoding helper
 * that a custom serializer can call. On decode, the serializer collects field values plus a
 * bitmask of which fields it saw, and the constructor rejects input that lacks id. On encode,
 * writeSelf walks element indices 0 to 7, which must match the descriptor's element order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Only id is required. Every other field defaults to null when absent.
 */
@Serializable(with = ImpSerializer::class)
data class BidImp(
    val id: String,
    val tagid: String? = null,
    val bidfloor: Double? = null,
    val bidfloorcur: String? = null,
    val secure: Int? = null,
    val displaymanager: String? = null,
    val displaymanagerver: String? = null,
    val custom: CustomExt? = null,
) {
    /** Decoding constructor for [ImpSerializer]: bit 0 of [seen] (id) is required. */
    internal constructor(
        seen: Int, id: String?, tagid: String?, bidfloor: Double?, bidfloorcur: String?, secure: Int?,
        displaymanager: String?, displaymanagerver: String?, custom: CustomExt?,
        marker: SerializationConstructorMarker?,
    ) : this(
        id.takeIf { seen and 0x1 != 0 } ?: throw MissingFieldException("id", ImpSerializer.descriptor.serialName),
        tagid, bidfloor, bidfloorcur, secure, displaymanager, displaymanagerver, custom,
    )

    companion object {
        /** Writes id, then the non-null optional fields (all of them when defaults are encoded). */
        internal fun writeSelf(self: BidImp, output: CompositeEncoder, desc: SerialDescriptor) {
            // id has no default, so it is written every time at index 0, before any optional
            // field.
            output.encodeStringElement(desc, 0, self.id)
            // When the format does not encode defaults, each null optional is skipped; for
            // example, tagid = null and bidfloor = 1.5 produce output with only id and bidfloor.
            if (output.shouldEncodeElementDefault(desc, 1) || self.tagid != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), self.tagid)
            if (output.shouldEncodeElementDefault(desc, 2) || self.bidfloor != null) output.encodeNullableSerializableElement(desc, 2, Double.serializer(), self.bidfloor)
            if (output.shouldEncodeElementDefault(desc, 3) || self.bidfloorcur != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.bidfloorcur)
            if (output.shouldEncodeElementDefault(desc, 4) || self.secure != null) output.encodeNullableSerializableElement(desc, 4, Int.serializer(), self.secure)
            if (output.shouldEncodeElementDefault(desc, 5) || self.displaymanager != null) output.encodeNullableSerializableElement(desc, 5, String.serializer(), self.displaymanager)
            if (output.shouldEncodeElementDefault(desc, 6) || self.displaymanagerver != null) output.encodeNullableSerializableElement(desc, 6, String.serializer(), self.displaymanagerver)
            // custom goes through CustomExtSerializer rather than a built-in serializer, and as
            // index 7 it is the last of the eight descriptor elements.
            if (output.shouldEncodeElementDefault(desc, 7) || self.custom != null) output.encodeNullableSerializableElement(desc, 7, CustomExtSerializer, self.custom)
        }
    }
}
