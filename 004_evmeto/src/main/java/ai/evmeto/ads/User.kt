package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
internal data class User(
    val user_id: String? = null,
    val hashed_email: String? = null,
    val is_paid_user: Boolean? = null,
    val age: Int? = null,
) {
    companion object {
        /** Build a sanitized User shape from app-provided config. */
        fun fromEvmetoUserData(input: EvmetoUserData?): User {
            // A null input gives a User with every field null.
            val u = input ?: return User()
            // Blank ids become null, and an age of zero or less becomes null, so such values count
            // as unset.
            return User(
                user_id = u.user_id.trim().ifEmpty { null },
                hashed_email = u.hashed_email.trim().ifEmpty { null },
                age = u.age.takeIf { it > 0 },
                is_paid_user = u.is_paid_user
            )
        }
    }
}
