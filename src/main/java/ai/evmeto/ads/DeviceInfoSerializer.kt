@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker

internal object DeviceInfoSerializer : GeneratedSerializer<DeviceInfo> {
    /**
     * Serial name plus seven elements; their order sets the indices 0..6 used below, and false
     * marks each as required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.DeviceInfo", this, 7).apply {
        addElement("adid", false)
        addElement("ua", false)
        addElement("ip", false)
        addElement("os", false)
        addElement("osv", false)
        addElement("model", false)
        addElement("connection", false)
    }
    override fun serialize(encoder: Encoder, value: DeviceInfo) {
        encoder.encodeStructure(descriptor) {
            // Writing is delegated to DeviceInfo.writeSelf with this same descriptor.
            DeviceInfo.writeSelf(value, this, descriptor)
        }
    }
    override fun deserialize(decoder: Decoder): DeviceInfo {
        return decoder.decodeStructure(descriptor) {
            var `field$0`: String? = null
            var `field$1`: String? = null
            var `field$2`: String? = null
            var `field$3`: String? = null
            var `field$4`: String? = null
            var `field$5`: String? = null
            var `field$6`: String? = null
            // Bit i is set once element i is read; reading all seven gives 1+2+4+8+16+32+64 = 127.
            var `bitMask$0`: Int = 0
            var `field$7`: SerializationConstructorMarker? = null
            // In sequential mode the format supplies every element in index order, so no index
            // lookup is done.
            if (decodeSequentially()) {
                `field$0` = decodeStringElement(descriptor, 0)
                `bitMask$0` = `bitMask$0` or 1
                `field$1` = decodeStringElement(descriptor, 1)
                `bitMask$0` = `bitMask$0` or 2
                `field$2` = decodeStringElement(descriptor, 2)
                `bitMask$0` = `bitMask$0` or 4
                `field$3` = decodeStringElement(descriptor, 3)
                `bitMask$0` = `bitMask$0` or 8
                `field$4` = decodeStringElement(descriptor, 4)
                `bitMask$0` = `bitMask$0` or 16
                `field$5` = decodeStringElement(descriptor, 5)
                `bitMask$0` = `bitMask$0` or 32
                `field$6` = decodeStringElement(descriptor, 6)
                `bitMask$0` = `bitMask$0` or 64
            } else
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    // Any index outside 0..6 throws UnknownFieldException.
                    when (index) {
                        0 -> {
                            `field$0` = decodeStringElement(descriptor, 0)
                            `bitMask$0` = `bitMask$0` or 1
                        }
                        1 -> {
                            `field$1` = decodeStringElement(descriptor, 1)
                            `bitMask$0` = `bitMask$0` or 2
                        }
                        2 -> {
                            `field$2` = decodeStringElement(descriptor, 2)
                            `bitMask$0` = `bitMask$0` or 4
                        }
                        3 -> {
                            `field$3` = decodeStringElement(descriptor, 3)
                            `bitMask$0` = `bitMask$0` or 8
                        }
                        4 -> {
                            `field$4` = decodeStringElement(descriptor, 4)
                            `bitMask$0` = `bitMask$0` or 16
                        }
                        5 -> {
                            `field$5` = decodeStringElement(descriptor, 5)
                            `bitMask$0` = `bitMask$0` or 32
                        }
                        6 -> {
                            `field$6` = decodeStringElement(descriptor, 6)
                            `bitMask$0` = `bitMask$0` or 64
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            // The mask tells DeviceInfo which elements were present; field$7 is always null here.
            DeviceInfo(
                `bitMask$0`, `field$0`, `field$1`, `field$2`, `field$3`, `field$4`, `field$5`,
                `field$6`, `field$7`,
            )
        }
    }
    /**
     * Order must match descriptor indices; all seven elements are non-null strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer()
        )
    }
}
