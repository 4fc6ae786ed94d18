/*
 * Serializes Interstitial, a type with no fields, as an empty structure under a fixed serial name.
 * Encoding opens and closes that structure; decoding opens it, rejects any element the decoder
 * reports, closes it and builds a new Interstitial.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object InterstitialSerializer : GeneratedSerializer<Interstitial> {
  /**
   * Element count 0 matches the empty childSerializers array.
   */
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.Interstitial", this, 0)

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

  override fun serialize(encoder: Encoder, `value`: Interstitial) {
    val output = encoder.beginStructure(descriptor)
    // Interstitial has no elements to write.
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): Interstitial {
    val input = decoder.beginStructure(descriptor)
    // Sequential decoding has no elements to read here; otherwise indices are polled until
    // DECODE_DONE.
    if (!input.decodeSequentially()) {
      while (true) {
        val index = input.decodeElementIndex(descriptor)
        if (index == CompositeDecoder.DECODE_DONE) break
        // Any real index names an element Interstitial lacks, so decoding fails instead of
        // skipping it.
        when (index) {
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor)
    return Interstitial()
  }
}
