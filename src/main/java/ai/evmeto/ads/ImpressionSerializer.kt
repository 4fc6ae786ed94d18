/*
 * Encodes and decodes Impression with kotlinx.serialization, using a descriptor of eight elements
 * in which only id is required. serialize opens a structure, hands the field writes to
 * Impression.writeSelf, then closes the structure. deserialize takes either of two paths. If the
 * decoder declares sequential mode, every element is read in index order. Otherwise it loops over
 * the indices the decoder reports, in any order, until DECODE_DONE. Both paths fill the same local
 * values, call endStructure, and then build the Impression.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(
  kotlinx.serialization.ExperimentalSerializationApi::class,
  kotlinx.serialization.InternalSerializationApi::class,
)
internal object ImpressionSerializer :
  GeneratedSerializer<Impression> {
  /**
   * The element indices 0 to 7 set here are the ones used by childSerializers, writeSelf and both
   * decoding branches. Adding or reordering an element means changing all of them, along with the
   * count 8 passed to the constructor.
   */
  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.Impression", this, 8).also {
      // id is the only required element. The rest may be absent and decode to null.
      it.addElement("id", isOptional = false)
      it.addElement("tagid", isOptional = true)
      it.addElement("interstitial", isOptional = true)
      it.addElement("rewarded", isOptional = true)
      it.addElement("banner", isOptional = true)
      it.addElement("feed", isOptional = true)
      it.addElement("bidfloor", isOptional = true)
      it.addElement("ad_type", isOptional = true)
    }

  /**
   * Returns one serializer per element, in descriptor index order. Only id's serializer is
   * non-nullable, matching the one required element.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
    arrayOf(
      String.serializer(),
      String.serializer().nullable,
      InterstitialSerializer.nullable,
      RewardedSerializer.nullable,
      BannerSerializer.nullable,
      FeedSerializer.nullable,
      Double.serializer().nullable,
      AdType.serializer().nullable,
    )

  override fun serialize(
    encoder: Encoder,
    value: Impression,
  ) {
    // The descriptor is passed to writeSelf so it writes against the same element indices that are
    // opened and closed here.
    val compositeOutput = encoder.beginStructure(descriptor)
    Impression.writeSelf(value, compositeOutput, descriptor)
    compositeOutput.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): Impression {
    // These are vals with no initializer, and each branch below must assign every one of them
    // exactly once, which the compiler checks.
    val decodedId: String
    val decodedTagid: String?
    val decodedInterstitial: Interstitial?
    val decodedRewarded: Rewarded?
    val decodedBanner: Banner?
    val decodedFeed: Feed?
    val decodedBidfloor: Double?
    val decodedAdType: AdType?

    val compositeDecoder = decoder.beginStructure(descriptor)
    // In sequential mode the decoder supplies every element in index order, so each element is
    // read once with no previous value.
    if (compositeDecoder.decodeSequentially()) {
      // sequential decoding protocol
      decodedId = compositeDecoder.decodeStringElement(descriptor, 0)
      decodedTagid =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
      decodedInterstitial =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 2, InterstitialSerializer, null)
      decodedRewarded =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 3, RewardedSerializer, null)
      decodedBanner =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 4, BannerSerializer, null)
      decodedFeed =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 5, FeedSerializer, null)
      decodedBidfloor =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), null)
      decodedAdType =
        compositeDecoder.decodeNullableSerializableElement(descriptor, 7, AdType.serializer(), null)
    } else {
      // Every element starts as null, so an element missing from the input stays null unless it is
      // id.
      var decodeId: String? = null
      var decodeTagid: String? = null
      var decodeInterstitial: Interstitial? = null
      var decodeRewarded: Rewarded? = null
      var decodeBanner: Banner? = null
      var decodeFeed: Feed? = null
      var decodeBidfloor: Double? = null
      var decodeAdType: AdType? = null
      // Bit n is set once element n has been read. For example, id plus bidfloor gives 1 or 64 =
      // 65.
      var seen = 0
      loop@ while (true) {
        // Any index outside 0 to 7 that is not DECODE_DONE reaches the else branch and throws
        // UnknownFieldException.
        val i = compositeDecoder.decodeElementIndex(descriptor)
        when (i) {
          // Elements may arrive in any order. Reading stops when the decoder reports the end of
          // the structure.
          CompositeDecoder.DECODE_DONE -> break@loop

          0 -> {
            // Id is read without a previous value, so a repeated id overwrites the earlier one.
            decodeId = compositeDecoder.decodeStringElement(descriptor, 0)
            seen = seen or (1 shl 0)
          }

          1 -> {
            // The value read so far is passed in, so a repeated key is decoded against it.
            decodeTagid =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), decodeTagid)
            seen = seen or (1 shl 1)
          }

          2 -> {
            decodeInterstitial =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 2, InterstitialSerializer, decodeInterstitial)
            seen = seen or (1 shl 2)
          }

          3 -> {
            decodeRewarded =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 3, RewardedSerializer, decodeRewarded)
            seen = seen or (1 shl 3)
          }

          4 -> {
            decodeBanner =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 4, BannerSerializer, decodeBanner)
            seen = seen or (1 shl 4)
          }

          5 -> {
            decodeFeed =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 5, FeedSerializer, decodeFeed)
            seen = seen or (1 shl 5)
          }

          6 -> {
            decodeBidfloor =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), decodeBidfloor)
            seen = seen or (1 shl 6)
          }

          7 -> {
            decodeAdType =
              compositeDecoder.decodeNullableSerializableElement(descriptor, 7, AdType.serializer(), decodeAdType)
            // Bit 7 is the highest, so once all eight elements are read, seen equals 255.
            seen = seen or (1 shl 7)
          }

          else -> throw UnknownFieldException(i)
        }
      }
      // If the input has no id, this throws NullPointerException instead of building an
      // Impression.
      decodedId = decodeId!!
      // The optional elements are copied across unchanged, so absent ones end up null in the
      // Impression.
      decodedTagid = decodeTagid
      decodedInterstitial = decodeInterstitial
      decodedRewarded = decodeRewarded
      decodedBanner = decodeBanner
      decodedFeed = decodeFeed
      decodedBidfloor = decodeBidfloor
      decodedAdType = decodeAdType
    }
    // endStructure must follow all element reads, in both modes.
    compositeDecoder.endStructure(descriptor)
    // The Impression is built only after endStructure returns, and named arguments map each
    // decoded value to its property.
    return Impression(
      id = decodedId,
      tagid = decodedTagid,
      interstitial = decodedInterstitial,
      rewarded = decodedRewarded,
      banner = decodedBanner,
      feed = decodedFeed,
      bidfloor = decodedBidfloor,
      ad_type = decodedAdType,
    )
  }
}
