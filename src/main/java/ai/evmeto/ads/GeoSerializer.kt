/*
 * Converts Geo values to and from any kotlinx.serialization format as a structure of five
 * optional, nullable elements: lat and lon as Double, type as Int, and country and city as String.
 * The descriptor fixes each element's name and index. childSerializers, the decode branches and
 * the Geo constructor's value arguments all follow that same 0–4 order. Encoding opens a structure
 * and hands the writing to the Geo value. Decoding collects each element into a local, records
 * which ones arrived in a bitmask, and builds the Geo from the mask and the values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object GeoSerializer : GeneratedSerializer<Geo> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.openrtb.Geo",
        this,
        5).apply {
        // The second argument marks the element optional, so input may omit it. The order of these
        // calls assigns indices 0 to 4, which decoding and childSerializers rely on.
        addElement("lat", true)
        addElement("lon", true)
        addElement("type", true)
        addElement("country", true)
        addElement("city", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Double.serializer().nullable,
        Double.serializer().nullable,
        Int.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
    )

    override fun serialize(encoder: Encoder, value: Geo) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        value.writeSelf(output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): Geo {
        val desc = descriptor
        val input = decoder.beginStructure(desc)

        // Bit n is set once element n has been read; absent elements keep their defaults.
        var seen = 0
        var lat: Double? = null
        var lon: Double? = null
        var type: Int? = null
        var country: String? = null
        var city: String? = null

        // A format that promises every element in declared order skips index lookup. All five
        // elements are read in turn, and seen becomes 31 (binary 11111), with every bit set.
        if (input.decodeSequentially()) {
            lat = input.decodeNullableSerializableElement(desc, 0, Double.serializer(), lat)
            lon = input.decodeNullableSerializableElement(desc, 1, Double.serializer(), lon)
            type = input.decodeNullableSerializableElement(desc, 2, Int.serializer(), type)
            country = input.decodeNullableSerializableElement(desc, 3, String.serializer(), country)
            city = input.decodeNullableSerializableElement(desc, 4, String.serializer(), city)
            seen = 31
        } else {
            // Otherwise elements may arrive in any order and as any subset, and each index sets
            // its own bit. For example, input carrying only lat and city gives seen = 1 or 0x10 =
            // 17. An explicit null still sets the bit, so the mask tells null apart from absent.
            // An index outside 0–4 ends decoding with UnknownFieldException.
            while (true) {
                when (val i = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        lat = input.decodeNullableSerializableElement(desc, 0, Double.serializer(), lat)
                        seen = seen or 1
                    }
                    1 -> {
                        lon = input.decodeNullableSerializableElement(desc, 1, Double.serializer(), lon)
                        seen = seen or 2
                    }
                    2 -> {
                        type = input.decodeNullableSerializableElement(desc, 2, Int.serializer(), type)
                        seen = seen or 4
                    }
                    3 -> {
                        country = input.decodeNullableSerializableElement(desc, 3, String.serializer(), country)
                        seen = seen or 8
                    }
                    4 -> {
                        city = input.decodeNullableSerializableElement(desc, 4, String.serializer(), city)
                        seen = seen or 0x10
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        input.endStructure(desc)

        return Geo(seen, lat, lon, type, country, city, null)
    }
}
