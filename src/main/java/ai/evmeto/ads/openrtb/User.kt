/*
 * Holds an optional user object and gives UserSerializer a decoding constructor and an element
 * writer. The constructor ignores the seen mask and the marker, because every field defaults to
 * null and nothing is required. writeSelf writes indices 0..3 as id, yob, gender and ext, and that
 * order must match UserSerializer's descriptor.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads.openrtb

import ai.evmeto.ads.UserExt
import ai.evmeto.ads.UserExtSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Every field defaults to null, so any may be absent when decoding.
 */
@Serializable(with = UserSerializer::class)
data class User(
    val id: String? = null,
    val yob: Long? = null,
    val gender: String? = null,
    val ext: UserExt? = null
) {
    /** Decoding constructor for [UserSerializer]; every element is optional. */
    internal constructor(
        seen: Int, id: String?, yob: Long?, gender: String?, ext: UserExt?,
        marker: SerializationConstructorMarker?,
    ) : this(id, yob, gender, ext)

    /**
     * Callers supply the encoder and descriptor; writeSelf neither begins nor ends the structure
     * itself.
     */
    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: User, output: CompositeEncoder, desc: SerialDescriptor) {
            // Each field goes through the same test: encode defaults, or value non-null. Example:
            // User(yob = 1990) without defaults writes only element 1.
            if (output.shouldEncodeElementDefault(desc, 0) || self.id != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.id)
            if (output.shouldEncodeElementDefault(desc, 1) || self.yob != null) output.encodeNullableSerializableElement(desc, 1, Long.serializer(), self.yob)
            if (output.shouldEncodeElementDefault(desc, 2) || self.gender != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), self.gender)
            // ext is encoded with UserExtSerializer rather than a built-in serializer.
            if (output.shouldEncodeElementDefault(desc, 3) || self.ext != null) output.encodeNullableSerializableElement(desc, 3, UserExtSerializer, self.ext)
        }
    }
}
