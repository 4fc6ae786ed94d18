/*
 * Converts DeviceExt to and from a ten-field structure with kotlinx.serialization. Encoding hands
 * the field writing to DeviceExt.writeSelf. Decoding reads idfv and ifa_type into locals and the
 * other eight fields into a map keyed by element index, then builds DeviceExt from them. The
 * descriptor order, EXTRA_ELEMENTS, INT_ELEMENTS and the casts in deserialize must all agree on
 * which index holds which field and type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.evmeto.ads

import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Внутренний класс-сериализатор для [DeviceExt].
 *
 */
internal object DeviceExtSerializer : kotlinx.serialization.internal.GeneratedSerializer<DeviceExt> {
    /** The elements after idfv and ifa_type, indices 2 to 9. */
    private val EXTRA_ELEMENTS = listOf("device_id", "language", "langb", "region", "utcoffset", "timezone", "developer_mode", "rooted")
    /**
     * Names listed here are read and written as Int and everything else as String. The constructor
     * call in deserialize casts indices 6, 8 and 9 to Int?, so a change here must be matched
     * there.
     */
    private val INT_ELEMENTS = setOf("utcoffset", "developer_mode", "rooted")

    /**
     * Element indices follow addElement order: idfv is 0 and ifa_type is 1, then the device id,
     * locale, time zone and flag fields 2 to 9. All are optional, so a missing key leaves the
     * field null.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.DeviceExt", this, 10).also {
                // Element indices come from the order of these calls, so EXTRA_ELEMENTS must stay
                // in the same order as childSerializers and decodeExtra.
                it.addElement("idfv", true)
                it.addElement("ifa_type", true)
                for (name in EXTRA_ELEMENTS) it.addElement(name, true)
            }

    /**
     * Returns ten serializers in descriptor order. For example, index 6 is "utcoffset", which is
     * in INT_ELEMENTS, so it gets a nullable Int serializer.
     */
    override fun childSerializers() = arrayOf<kotlinx.serialization.KSerializer<*>>(String.serializer().nullable, String.serializer().nullable) +
        EXTRA_ELEMENTS.map { if (it in INT_ELEMENTS) Int.serializer().nullable else String.serializer().nullable }


    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: DeviceExt) {
        val compositeOutput = encoder.beginStructure(descriptor)
        DeviceExt.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): DeviceExt {
        var decoding: Boolean
        var index: Int
        var idfv: String? = null
        var ifaType: String? = null
        // Indices 2 to 9, in EXTRA_ELEMENTS order; the Int ones are kept as Int in the map.
        val extra = HashMap<Int, Any?>()
        when (val compositeDecoder = decoder.beginStructure(descriptor)) {
            else -> {
                // When the format reports sequential decoding, every element arrives in index
                // order, so all ten are read without asking for indices.
                if (compositeDecoder.decodeSequentially()) {
                    idfv = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), idfv)
                    ifaType = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), ifaType)
                    for (i in 2..9) extra[i] = decodeExtra(compositeDecoder, i)
                } else {
                    decoding = true
                    while (decoding) {
                        index = compositeDecoder.decodeElementIndex(descriptor)
                        // -1 marks the end of the object, and any index outside 0 to 9 throws
                        // UnknownFieldException.
                        when (index) {
                            kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> decoding = false
                            0 -> idfv = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), idfv)
                            1 -> ifaType = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), ifaType)
                            in 2..9 -> extra[index] = decodeExtra(compositeDecoder, index)
                            else -> throw UnknownFieldException(index)
                        }
                    }
                }
                compositeDecoder.endStructure(descriptor)
                // An index that never arrived has no map entry, so extra[i] is null and the cast
                // gives a null field.
                return DeviceExt(
                    idfv, ifaType, extra[2] as String?, extra[3] as String?, extra[4] as String?, extra[5] as String?,
                    extra[6] as Int?, extra[7] as String?, extra[8] as Int?, extra[9] as Int?,
                )
            }
        }
    }

    /**
     * Subtracting 2 turns a descriptor index into an EXTRA_ELEMENTS position. For example, index 8
     * gives position 6, "developer_mode", which is decoded as Int. Passing null as the previous
     * value means a repeated key replaces the earlier value.
     */
    private fun decodeExtra(input: kotlinx.serialization.encoding.CompositeDecoder, index: Int): Any? =
        if (EXTRA_ELEMENTS[index - 2] in INT_ELEMENTS) input.decodeNullableSerializableElement(descriptor, index, Int.serializer(), null)
        else input.decodeNullableSerializableElement(descriptor, index, String.serializer(), null)
}
