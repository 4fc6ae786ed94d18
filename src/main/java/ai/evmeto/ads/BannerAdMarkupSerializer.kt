/*
 * Converts BannerAdMarkup to and from serialized form with kotlinx.serialization. The descriptor
 * fixes nine element names and their indices, and childSerializers, serialize and deserialize must
 * all follow that order. Encoding hands the fields to BannerAdMarkup.writeSelf inside an open
 * structure. Decoding collects each field into a local, records in a bit mask which indices
 * arrived, and passes the mask and values to a BannerAdMarkup constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object BannerAdMarkupSerializer : GeneratedSerializer<BannerAdMarkup> {
  /**
   * The second addElement argument marks an element optional, so indices 3, 6, 7 and 8 may be
   * missing from the input and the rest are expected.
   */
  public override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.BannerAdMarkup", this, 9).apply {
        addElement("image_url", false)
        addElement("title", false)
        addElement("price", false)
        addElement("original_price", true)
        addElement("cta_text", false)
        addElement("cta_url", false)
        addElement("playback_positions", true)
        addElement("position_gravity", true)
        addElement("position_offset_y_dp", true)
      }

  @Suppress("UNCHECKED_CAST")
  public override fun childSerializers(): Array<KSerializer<*>> {
    // Element 6 reuses the serializer BannerAdMarkup keeps at index 6 of its lazy array, made
    // nullable. The other serializers are built here.
    val lazySerializers = BannerAdMarkup.`$childSerializers`
    val stringSerializer = String.serializer()
    // Position in this array is the element index, and nullability matches each local's use in
    // deserialize.
    return arrayOf(
        stringSerializer,
        stringSerializer,
        stringSerializer,
        stringSerializer.nullable,
        stringSerializer,
        stringSerializer,
        (lazySerializers[6].value as KSerializer<Any>).nullable,
        stringSerializer.nullable,
        Int.serializer().nullable
    )
  }

  public override fun serialize(encoder: Encoder, `value`: BannerAdMarkup): Unit {
    // writeSelf needs the structure opened here, and endStructure must close it after every
    // element is written.
    val output = encoder.beginStructure(descriptor)
    BannerAdMarkup.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  @Suppress("UNCHECKED_CAST")
  public override fun deserialize(decoder: Decoder): BannerAdMarkup = decoder.decodeStructure(descriptor) {
    // bit mask of the elements that were present in the input
    var seen = 0
    // Locals start null, so a missing element reaches the constructor as null and its bit stays
    // clear.
    var imageUrl: String? = null
    var title: String? = null
    var price: String? = null
    var originalPrice: String? = null
    var ctaText: String? = null
    var ctaUrl: String? = null
    var playbackPositions: List<Int>? = null
    var positionGravity: String? = null
    var positionOffsetYDp: Int? = null
    val lazySerializers = BannerAdMarkup.`$childSerializers`
    // In sequential mode the decoder supplies every element in index order, so each is read once
    // with no index lookup.
    if (decodeSequentially()) {
      imageUrl = decodeStringElement(descriptor, 0)
      title = decodeStringElement(descriptor, 1)
      price = decodeStringElement(descriptor, 2)
      // The current null value is passed as the previous value for the decoder to merge with.
      originalPrice = decodeNullableSerializableElement(descriptor, 3, String.serializer(), originalPrice)
      ctaText = decodeStringElement(descriptor, 4)
      ctaUrl = decodeStringElement(descriptor, 5)
      playbackPositions = decodeNullableSerializableElement(descriptor, 6,
              lazySerializers[6].value as DeserializationStrategy<List<Int>>, playbackPositions)
      positionGravity = decodeNullableSerializableElement(descriptor, 7, String.serializer(), positionGravity)
      positionOffsetYDp = decodeNullableSerializableElement(descriptor, 8, Int.serializer(), positionOffsetYDp)
      // 511 is 0x1FF, bits 0 through 8 set, one per element.
      seen = 511
    } else {
      var decoding = true
      while (decoding) {
        // Otherwise indices come in any order until DECODE_DONE. A repeated index overwrites its
        // local and sets the same bit again, and an index outside 0 to 8 throws
        // UnknownFieldException.
        when (val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> {
            decoding = false
          }
          0 -> {
            imageUrl = decodeStringElement(descriptor, 0)
            // Element i sets bit 1 shl i, so index 0 is 0x1 and index 8 is 0x100.
            seen = seen or 0x1
          }
          1 -> {
            title = decodeStringElement(descriptor, 1)
            seen = seen or 0x2
          }
          2 -> {
            price = decodeStringElement(descriptor, 2)
            seen = seen or 0x4
          }
          3 -> {
            originalPrice = decodeNullableSerializableElement(descriptor, 3,
                    String.serializer(), originalPrice)
            seen = seen or 0x8
          }
          4 -> {
            ctaText = decodeStringElement(descriptor, 4)
            seen = seen or 0x10
          }
          5 -> {
            ctaUrl = decodeStringElement(descriptor, 5)
            seen = seen or 0x20
          }
          6 -> {
            playbackPositions = decodeNullableSerializableElement(descriptor, 6,
                    lazySerializers[6].value as DeserializationStrategy<List<Int>>, playbackPositions)
            seen = seen or 0x40
          }
          7 -> {
            positionGravity = decodeNullableSerializableElement(descriptor, 7,
                    String.serializer(), positionGravity)
            seen = seen or 0x80
          }
          8 -> {
            positionOffsetYDp = decodeNullableSerializableElement(descriptor, 8, Int.serializer(),
                    positionOffsetYDp)
            seen = seen or 0x100
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // For example, input with only the six required elements gives the mask 0x1 + 0x2 + 0x4 + 0x10
    // + 0x20 = 0x37, and the optional fields stay null.
    BannerAdMarkup(seen, imageUrl, title, price, originalPrice, ctaText, ctaUrl, playbackPositions, positionGravity, positionOffsetYDp, null)
  }
}
