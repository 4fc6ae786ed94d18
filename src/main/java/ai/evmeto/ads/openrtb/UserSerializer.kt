/*
 * Reads and writes User through the library's internal serializer classes, with a plugin-style
 * descriptor of four optional elements in the index order id, yob, gender, ext. Writing is left to
 * User.writeSelf between beginStructure and endStructure. Reading fills locals either sequentially
 * or key by key and records which elements appeared as a bit mask. It then hands the mask with the
 * values to User's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads.openrtb

import ai.evmeto.ads.UserExt
import ai.evmeto.ads.UserExtSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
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

/**
 * Serializer for the OpenRTB [User] object. All four elements (`id`, `yob`, `gender`, `ext`)
 * are optional and nullable.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object UserSerializer : GeneratedSerializer<User> {
  /**
   * Passing this gives the descriptor its element descriptors from childSerializers(), and 4 is
   * the number of addElement calls.
   */
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.User", this, 4).apply {
        addElement("id", true)
        addElement("yob", true)
        addElement("gender", true)
        addElement("ext", true)
      }

  override fun childSerializers(): Array<KSerializer<*>> {
    val stringSerializer = String.serializer()
    return arrayOf(
        stringSerializer.nullable,
        Long.serializer().nullable,
        stringSerializer.nullable,
        UserExtSerializer.nullable,
    )
  }

  override fun serialize(encoder: Encoder, value: User) {
    val desc = descriptor
    val output = encoder.beginStructure(desc)
    // writeSelf gets the same descriptor, so its element indexes agree with those read below.
    User.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): User {
    val desc = descriptor
    var decoding = true
    // Bit mask of the elements present in the input, passed on to the serialization constructor.
    var seen = 0
    var id: String? = null
    var yob: Long? = null
    var gender: String? = null
    var ext: UserExt? = null
    val input = decoder.beginStructure(desc)
    if (input.decodeSequentially()) {
      id = input.decodeNullableSerializableElement(desc, 0, String.serializer(), id)
      yob = input.decodeNullableSerializableElement(desc, 1, Long.serializer(), yob)
      gender = input.decodeNullableSerializableElement(desc, 2, String.serializer(), gender)
      ext = input.decodeNullableSerializableElement(desc, 3, UserExtSerializer, ext)
      // Sequential input delivers all four elements, so all four bits are set: 1 + 2 + 4 + 8 = 15.
      seen = 15
    } else {
      // Each decoded index sets its own bit, 1 shl index; e.g. input with only yob and ext gives 2
      // or 8 = 10. An index outside 0 to 3 throws UnknownFieldException.
      while (decoding) {
        when (val index = input.decodeElementIndex(desc)) {
          CompositeDecoder.DECODE_DONE -> decoding = false
          0 -> {
            id = input.decodeNullableSerializableElement(desc, 0, String.serializer(), id)
            seen = seen or 1
          }
          1 -> {
            yob = input.decodeNullableSerializableElement(desc, 1, Long.serializer(), yob)
            seen = seen or 2
          }
          2 -> {
            gender = input.decodeNullableSerializableElement(desc, 2, String.serializer(), gender)
            seen = seen or 4
          }
          3 -> {
            ext = input.decodeNullableSerializableElement(desc, 3, UserExtSerializer, ext)
            seen = seen or 8
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(desc)
    // The mask comes first and null last, in the order User's constructor takes them; absent
    // elements stay null here.
    return User(seen, id, yob, gender, ext, null)
  }
}
