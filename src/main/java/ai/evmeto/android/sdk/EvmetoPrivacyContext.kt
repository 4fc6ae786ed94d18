/*
 * Holds four optional user attributes for privacy-aware requests and serializes them through
 * PrivacyContextSerializer, which builds instances with the internal constructor (ignoring the
 * seen mask and marker) and writes them with the companion's writeSelf, addressing elements by
 * index 0 to 3 in declaration order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.android.sdk

import ai.evmeto.ads.PrivacyContextSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Element indices used in writeSelf follow property order, so reordering properties changes which
 * value each index writes.
 */
@Serializable(with = PrivacyContextSerializer::class)
public data class EvmetoPrivacyContext(
    val userId: String? = null,
    val email: String? = null,
    val isPaidUser: Boolean? = null,
    val age: Int? = null,
) {
    /** Decoding constructor for [PrivacyContextSerializer]; every element is optional. */
    internal constructor(
        seen: Int, userId: String?, email: String?, isPaidUser: Boolean?, age: Int?,
        marker: SerializationConstructorMarker?,
    ) : this(userId, email, isPaidUser, age)

    public companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: EvmetoPrivacyContext, output: CompositeEncoder, desc: SerialDescriptor) {
            // With default encoding off, a null userId is skipped entirely, while userId "a" is
            // written as element 0.
            if (output.shouldEncodeElementDefault(desc, 0) || self.userId != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.userId)
            if (output.shouldEncodeElementDefault(desc, 1) || self.email != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), self.email)
            if (output.shouldEncodeElementDefault(desc, 2) || self.isPaidUser != null) output.encodeNullableSerializableElement(desc, 2, Boolean.serializer(), self.isPaidUser)
            // The indices here must match desc's element order.
            if (output.shouldEncodeElementDefault(desc, 3) || self.age != null) output.encodeNullableSerializableElement(desc, 3, Int.serializer(), self.age)
        }
    }
}
