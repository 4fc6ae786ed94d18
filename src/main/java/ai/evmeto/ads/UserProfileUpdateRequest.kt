/*
 * Models a profile update request with an adid string, any JSON value as ad_object and an optional
 * User, as elements 0 to 2. The decoding constructor passes mask 0x7 (bits 0, 1 and 2) to
 * checkRequired inside adid.also, before the !! casts run. writeSelf writes ad_object with
 * JsonElement's own serializer, so the JSON passes through without a fixed shape.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonElement

@Serializable(with = UserProfileUpdateRequestSerializer::class)
data class UserProfileUpdateRequest(
    val adid: String,
    val ad_object: JsonElement,
    val user: User?
) {
    /** Decoding constructor for [UserProfileUpdateRequestSerializer]: every element is required (user may be null). */
    internal constructor(seen: Int, adid: String?, ad_object: JsonElement?, user: User?, marker: SerializationConstructorMarker?) :
        this(adid.also { checkRequired(seen, 0x7, UserProfileUpdateRequestSerializer.descriptor) }!!, ad_object!!, user)

    companion object {
        internal fun writeSelf(self: UserProfileUpdateRequest, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.adid)
            output.encodeSerializableElement(desc, 1, JsonElement.serializer(), self.ad_object)
            output.encodeNullableSerializableElement(desc, 2, UserSerializer, self.user)
        }
    }
}
