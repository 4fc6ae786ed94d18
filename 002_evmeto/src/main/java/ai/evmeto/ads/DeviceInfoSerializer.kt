/*
 * Converts DeviceInfo to and from kotlinx.serialization formats as an eight-element structure of
 * strings, where only the last element, idfv, is nullable and optional. The descriptor fixes each
 * element's name and index, and serialize writes the elements in that order. Deserialize reads
 * them either in one sequential pass or by index in any order, and records each element it reads
 * in a bit mask. After the structure ends, the mask is checked to prove that all seven required
 * strings were present before DeviceInfo is built.
 */
package ai.evmeto.ads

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
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object DeviceInfoSerializer : GeneratedSerializer<DeviceInfo> {
  /**
   * Element indexes 0 to 7 here must match the indexes used in serialize, deserialize and
   * childSerializers. The true flag on idfv marks it optional, so input may omit it.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.DeviceInfo", this, 8).apply {
    addElement("ifa", false)
    addElement("ua", false)
    addElement("ip", false)
    addElement("os", false)
    addElement("osv", false)
    addElement("model", false)
    addElement("connection", false)
    addElement("idfv", true)
  }

  /**
   * Serializers listed in descriptor order; only idfv's serializer accepts null.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer().nullable)

  override fun serialize(encoder: Encoder, `value`: DeviceInfo) {
    val descriptor = descriptor
    val composite = encoder.beginStructure(descriptor)
    composite.encodeStringElement(descriptor, 0, value.ifa)
    composite.encodeStringElement(descriptor, 1, value.ua)
    composite.encodeStringElement(descriptor, 2, value.ip)
    composite.encodeStringElement(descriptor, 3, value.os)
    composite.encodeStringElement(descriptor, 4, value.osv)
    composite.encodeStringElement(descriptor, 5, value.model)
    composite.encodeStringElement(descriptor, 6, value.connection)
    // idfv goes through the nullable path so that a null value can be written, which
    // encodeStringElement could not do.
    composite.encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.idfv)
    composite.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): DeviceInfo {
    val descriptor = descriptor
    val composite = decoder.beginStructure(descriptor)
    var ifa: String? = null
    var ua: String? = null
    var ip: String? = null
    var os: String? = null
    var osv: String? = null
    var model: String? = null
    var connection: String? = null
    var idfv: String? = null
    // bit mask of the elements that were read
    var seen = 0
    // Sequential decoding is used only when the decoder promises every element in index order, so
    // all eight are read directly without looking up indexes.
    if (composite.decodeSequentially()) {
      ifa = composite.decodeStringElement(descriptor, 0)
      ua = composite.decodeStringElement(descriptor, 1)
      ip = composite.decodeStringElement(descriptor, 2)
      os = composite.decodeStringElement(descriptor, 3)
      osv = composite.decodeStringElement(descriptor, 4)
      model = composite.decodeStringElement(descriptor, 5)
      connection = composite.decodeStringElement(descriptor, 6)
      idfv = composite.decodeNullableSerializableElement(descriptor, 7, String.serializer(), idfv)
      // Sets all eight bits, so the required-field check below passes.
      seen = 255
    } else {
      var done = false
      while (!done) {
        // A key repeated in the input overwrites the earlier value and its bit simply stays set.
        // Any index this descriptor does not define raises UnknownFieldException.
        when (val index = composite.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> done = true
          0 -> {
            ifa = composite.decodeStringElement(descriptor, 0)
            seen = seen or 0x01
          }
          1 -> {
            ua = composite.decodeStringElement(descriptor, 1)
            seen = seen or 0x02
          }
          2 -> {
            ip = composite.decodeStringElement(descriptor, 2)
            seen = seen or 0x04
          }
          3 -> {
            os = composite.decodeStringElement(descriptor, 3)
            seen = seen or 0x08
          }
          4 -> {
            osv = composite.decodeStringElement(descriptor, 4)
            seen = seen or 0x10
          }
          5 -> {
            model = composite.decodeStringElement(descriptor, 5)
            seen = seen or 0x20
          }
          6 -> {
            connection = composite.decodeStringElement(descriptor, 6)
            seen = seen or 0x40
          }
          7 -> {
            // The current idfv is passed as the previous value, so a repeated idfv key decodes
            // with the earlier value at hand.
            idfv = composite.decodeNullableSerializableElement(descriptor, 7, String.serializer(), idfv)
            seen = seen or 0x80
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    composite.endStructure(descriptor)
    // all elements except idfv are required
    if ((seen and 0x7f) != 0x7f) {
      // Example: input lacking connection leaves seen at 0x3f, which differs from 0x7f in the 0x40
      // bit, so connection is reported missing. An absent idfv clears only 0x80, which is masked
      // out, so it never reaches this check.
      throwMissingFieldException(seen, 0x7f, descriptor)
    }
    // The non-null assertions hold because the mask check proved each required string was read;
    // idfv stays null when absent.
    return DeviceInfo(
      ifa = ifa!!,
      ua = ua!!,
      ip = ip!!,
      os = os!!,
      osv = osv!!,
      model = model!!,
      connection = connection!!,
      idfv = idfv,
    )
  }
}
