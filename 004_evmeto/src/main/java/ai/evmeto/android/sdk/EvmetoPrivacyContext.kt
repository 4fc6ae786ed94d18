package ai.evmeto.android.sdk

import kotlinx.serialization.Serializable

@Serializable
public data class EvmetoPrivacyContext(
    val userId: String? = null,
    val email: String? = null,
    val isPaidUser: Boolean? = null,
    val age: Int? = null,
) {
    public companion object
}
