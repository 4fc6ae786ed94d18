/*
 * Holds four optional user fields for an outgoing request and builds them from app-supplied
 * privacy context. UserSerializer calls writeSelf to emit the fields. fromEvmetoUserData cleans
 * the raw values before they are stored.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoPrivacyContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = UserSerializer::class)
data class User(
    val user_id: String? = null,
    val hashed_email: String? = null,
    val is_paid_user: Boolean? = null,
    val age: Int? = null,
) {
    companion object {
        /** Writes the non-null fields, or every field when the format encodes defaults. */
        internal fun writeSelf(self: User, output: CompositeEncoder, desc: SerialDescriptor) {
            // Indexes 0 to 3 follow the element order in UserSerializer's descriptor; if they
            // differ, values are written under the wrong names.
            if (output.shouldEncodeElementDefault(desc, 0) || self.user_id != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), self.user_id)
            if (output.shouldEncodeElementDefault(desc, 1) || self.hashed_email != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), self.hashed_email)
            if (output.shouldEncodeElementDefault(desc, 2) || self.is_paid_user != null) output.encodeNullableSerializableElement(desc, 2, Boolean.serializer(), self.is_paid_user)
            if (output.shouldEncodeElementDefault(desc, 3) || self.age != null) output.encodeNullableSerializableElement(desc, 3, Int.serializer(), self.age)
        }

        /** Build a sanitized User shape from app-provided config. */
        fun fromEvmetoUserData(input: EvmetoPrivacyContext?): User {
            // A null context gives a User with all four fields null.
            val u = input ?: return User()
            // Strings are trimmed and become null when nothing is left, so "  " is dropped and "
            // a1 " is kept as "a1". An age of 0 or -3 becomes null, while 30 is kept. isPaidUser
            // passes through unchanged.
            return User(
                user_id = u.userId?.trim()?.ifEmpty { null },
                hashed_email = u.email?.trim()?.ifEmpty { null },
                age = u.age?.takeIf { it > 0 },
                is_paid_user = u.isPaidUser
            )
        }
    }
}
