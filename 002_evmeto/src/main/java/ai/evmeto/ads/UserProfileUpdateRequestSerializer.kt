/*
 * Converts UserProfileUpdateRequest to and from kotlinx.serialization formats as a two-element
 * structure: an idfv string, and an ad_object handled by AdObjectSerializer. Serialize writes both
 * elements in index order. Deserialize reads them sequentially or by index and tracks each one in
 * a bit mask. It rejects input that lacks either element before it constructs the request.
 */
package ai.evmeto.ads

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object UserProfileUpdateRequestSerializer : GeneratedSerializer<UserProfileUpdateRequest> {
  /**
   * Both elements are marked required; indexes 0 and 1 must match those in serialize, deserialize
   * and childSerializers.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.UserProfileUpdateRequest", this, 2).apply {
    addElement("idfv", false)
    addElement("ad_object", false)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), AdObjectSerializer)

  override fun serialize(encoder: Encoder, `value`: UserProfileUpdateRequest) {
    val descriptor = descriptor
    val composite = encoder.beginStructure(descriptor)
    composite.encodeStringElement(descriptor, 0, value.idfv)
    // All encoding of the nested ad_object is handed to AdObjectSerializer.
    composite.encodeSerializableElement(descriptor, 1, AdObjectSerializer, value.ad_object)
    composite.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): UserProfileUpdateRequest {
    val descriptor = descriptor
    val composite = decoder.beginStructure(descriptor)
    var idfv: String? = null
    var ad_object: AdObject? = null
    // bit mask of the elements that were read
    var seen = 0
    if (composite.decodeSequentially()) {
      idfv = composite.decodeStringElement(descriptor, 0)
      // The current ad_object, still null here, is passed as the previous value for the nested
      // decode.
      ad_object = composite.decodeSerializableElement(descriptor, 1, AdObjectSerializer, ad_object)
      // Sets bits 1 and 2, marking both elements as read.
      seen = 3
    } else {
      var done = false
      while (!done) {
        // A repeated key overwrites the earlier value; any index other than 0 or 1 raises
        // UnknownFieldException.
        when (val index = composite.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> done = true
          0 -> {
            idfv = composite.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            ad_object = composite.decodeSerializableElement(descriptor, 1, AdObjectSerializer, ad_object)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    composite.endStructure(descriptor)
    // both elements are required
    if ((seen and 3) != 3) {
      // Example: input with only idfv gives seen = 1, and 1 and 3 is 1, not 3, so ad_object is
      // reported missing.
      throwMissingFieldException(seen, 3, descriptor)
    }
    return UserProfileUpdateRequest(
      idfv = idfv!!,
      ad_object = ad_object!!,
    )
  }
}
