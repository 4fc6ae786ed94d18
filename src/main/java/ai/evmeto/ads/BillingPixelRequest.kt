/*
 * BillingPixelRequest carries device, app, a raw JSON ad object and an optional user and content
 * as one serializable request. Its encoding and decoding go through BillingPixelRequestSerializer.
 * The secondary constructor takes the decoded elements, and writeSelf writes them out, both in the
 * order device, app, ad_object, user, content.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.json.JsonElement

/**
 * ad_object stays raw JSON, so any ad shape is carried through unchanged.
 */
@Serializable(with = BillingPixelRequestSerializer::class)
data class BillingPixelRequest(
  val device: DeviceInfo,
  val app: AppInfo,
  val ad_object: JsonElement,
  val user: User?,
  val content: Content?,
) {
    /** Decoding constructor for [BillingPixelRequestSerializer]: every element is required (user and content may be null). */
    constructor(seen: Int, device: DeviceInfo?, app: AppInfo?, ad_object: JsonElement?, user: User?, content: Content?, marker: SerializationConstructorMarker?) :
        this(device.also { checkRequired(seen, 0x1F, BillingPixelRequestSerializer.descriptor) }!!, app!!, ad_object!!, user, content)

    companion object {
        // Writes the fields at element indices 0 to 4, using the descriptor passed in by the
        // caller.
        internal fun writeSelf(self: BillingPixelRequest, output: CompositeEncoder, desc: SerialDescriptor) {
            // This index order must match the descriptor's. The decoding constructor's mask 0x1F
            // covers exactly these five bits, 0 to 4.
            output.encodeSerializableElement(desc, 0, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 1, AppInfoSerializer, self.app)
            output.encodeSerializableElement(desc, 2, JsonElement.serializer(), self.ad_object)
            // User and content use the nullable encoder, so a null value can be written.
            output.encodeNullableSerializableElement(desc, 3, UserSerializer, self.user)
            output.encodeNullableSerializableElement(desc, 4, ContentSerializer, self.content)
        }
    }
}
