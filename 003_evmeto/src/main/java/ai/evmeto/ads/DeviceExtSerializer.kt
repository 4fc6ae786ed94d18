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
    /**
     * Element indices follow addElement order: idfv is 0 and ifa_type is 1. Both are optional, so
     * a missing key leaves the field null.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.DeviceExt", this, 2).also {
                it.addElement("idfv", true)
                it.addElement("ifa_type", true)
            }

    /**
     * Array positions must match the descriptor indices, and both fields accept null.
     */
    override fun childSerializers() = arrayOf<kotlinx.serialization.KSerializer<*>>(String.serializer().nullable, String.serializer().nullable)

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: DeviceExt) {
        val compositeOutput = encoder.beginStructure(descriptor)
        DeviceExt.writeSelf(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): DeviceExt {
        var input: Boolean
        var index: Int
        var idfv: String? = null
        var ifaType: String? = null
        var collectionLimit: kotlinx.serialization.encoding.CompositeDecoder
        when (val compositeDecoder = decoder.beginStructure(descriptor)) {
            else -> {
                // In sequential mode the format supplies every element in index order, so both
                // fields are read directly without asking for an index.
                if (compositeDecoder.decodeSequentially()) {
                    collectionLimit = compositeDecoder
                    idfv = collectionLimit.decodeNullableSerializableElement(descriptor, 0, String.serializer(), idfv)
                    ifaType = collectionLimit.decodeNullableSerializableElement(descriptor, 1, String.serializer(), ifaType)
                } else {
                    input = true
                    while (input) {
                        index = compositeDecoder.decodeElementIndex(descriptor)
                        // -1 marks the end of the object, and any index other than 0 or 1 throws
                        // UnknownFieldException.
                        when (index) {
                            -1 -> input = false
                            0 -> idfv = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), idfv)
                            1 -> ifaType = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), ifaType)
                            else -> throw UnknownFieldException(index)
                        }
                    }
                }
                // The structure is closed before the result is built so the decoder can finish the
                // object.
                compositeDecoder.endStructure(descriptor)
                return DeviceExt(idfv, ifaType)
            }
        }
    }
}
