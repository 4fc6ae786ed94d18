@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Optional per-user fields.
 *
 * null = no value sent; absent from the serialized JSON body.
 */
@Serializable(with = UserExtSerializer::class)
data class UserExt(
    /** Hashed user email. */
    val hashed_email: String? = null,
    /** True when the user is a paid user. */
    val is_paid_user: Boolean? = null,
    /** Age range bucket. */
    val age_range: Int? = null,
    /** Maximum-ads-in-one-drama rule threshold. */
    val maximum_ads_in_one_drama: Int? = null,
    /** Drama watch history for the maximum-ads-in-one-drama rule. */
    val drama_watch_history: List<DramaRecord>? = null,
) {
    /** Decoding constructor for [UserExtSerializer]; every element is optional. */
    internal constructor(
        seen: Int, hashed_email: String?, is_paid_user: Boolean?, age_range: Int?,
        maximum_ads_in_one_drama: Int?, drama_watch_history: List<DramaRecord>?,
        marker: SerializationConstructorMarker?,
    ) : this(hashed_email, is_paid_user, age_range, maximum_ads_in_one_drama, drama_watch_history)

    /** Writes the non-null fields, or every field when the format encodes defaults. */
    internal fun writeSelf(output: CompositeEncoder, desc: SerialDescriptor) {
        if (output.shouldEncodeElementDefault(desc, 0) || hashed_email != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), hashed_email)
        if (output.shouldEncodeElementDefault(desc, 1) || is_paid_user != null) output.encodeNullableSerializableElement(desc, 1, Boolean.serializer(), is_paid_user)
        if (output.shouldEncodeElementDefault(desc, 2) || age_range != null) output.encodeNullableSerializableElement(desc, 2, Int.serializer(), age_range)
        if (output.shouldEncodeElementDefault(desc, 3) || maximum_ads_in_one_drama != null) output.encodeNullableSerializableElement(desc, 3, Int.serializer(), maximum_ads_in_one_drama)
        if (output.shouldEncodeElementDefault(desc, 4) || drama_watch_history != null) output.encodeNullableSerializableElement(desc, 4, dramaWatchHistorySerializer, drama_watch_history)
    }

    companion object {
        /** Serializer of the drama_watch_history list. */
        internal val dramaWatchHistorySerializer: KSerializer<List<DramaRecord>> = ListSerializer(DramaRecord.serializer())
    }
}
