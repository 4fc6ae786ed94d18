/*
 * Converts DeviceInfo to and from any kotlinx.serialization format as a structure of seven string
 * elements. The descriptor fixes each element's name and index. serialize hands the value to
 * DeviceInfo.writeSelf. deserialize reads the elements, records in a bit mask which ones were
 * read, and passes the mask and the values to a DeviceInfo constructor. The descriptor elements,
 * the decoding branches and childSerializers all rely on the same index order, so they must change
 * together. The suppressions allow use of the internal kotlinx.serialization types imported below.
 */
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

/**
 * A single shared object; through GeneratedSerializer it also exposes childSerializers, which
 * gives the element serializers by index.
 */
internal object DeviceInfoSerializer : GeneratedSerializer<DeviceInfo> {
    /**
     * Serial name plus seven elements; their order sets the indices 0..6 used below, and false
     * marks each as required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.DeviceInfo", this, 7).apply {
        // These names are what a format writes and matches on, for example as object keys in JSON;
        // renaming one changes the wire form.
        addElement("adid", false)
        addElement("ua", false)
        addElement("ip", false)
        addElement("os", false)
        addElement("osv", false)
        addElement("model", false)
        addElement("connection", false)
    }
    override fun serialize(encoder: Encoder, value: DeviceInfo) {
        // encodeStructure opens the structure before the block runs and closes it afterwards, so
        // writeSelf only has to write the elements.
        encoder.encodeStructure(descriptor) {
            // Writing is delegated to DeviceInfo.writeSelf with this same descriptor.
            DeviceInfo.writeSelf(value, this, descriptor)
        }
    }
    override fun deserialize(decoder: Decoder): DeviceInfo {
        return decoder.decodeStructure(descriptor) {
            // Each value starts as null and stays null if its element never appears in the input.
            var adid: String? = null
            var ua: String? = null
            var ip: String? = null
            var os: String? = null
            var osv: String? = null
            var model: String? = null
            var connection: String? = null
            // Bit i is set once element i is read; reading all seven gives 1+2+4+8+16+32+64 = 127.
            var seen: Int = 0
            var marker: SerializationConstructorMarker? = null
            // In sequential mode the format supplies every element in index order, so no index
            // lookup is done.
            if (decodeSequentially()) {
                // Each index here must match its position in the descriptor; swapping two calls
                // would put values in the wrong fields.
                adid = decodeStringElement(descriptor, 0)
                seen = seen or 1
                ua = decodeStringElement(descriptor, 1)
                seen = seen or 2
                ip = decodeStringElement(descriptor, 2)
                seen = seen or 4
                os = decodeStringElement(descriptor, 3)
                seen = seen or 8
                osv = decodeStringElement(descriptor, 4)
                seen = seen or 16
                model = decodeStringElement(descriptor, 5)
                seen = seen or 32
                connection = decodeStringElement(descriptor, 6)
                seen = seen or 64
            } else
                while (true) {
                    // The decoder reports elements in the order they occur in the input, and
                    // absent ones are skipped. For example, input holding only ip and adid sets
                    // seen to 4 | 1 = 5.
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    // Any index outside 0..6 throws UnknownFieldException.
                    when (index) {
                        0 -> {
                            // If an element occurs twice, the later value overwrites the earlier
                            // one and its bit is already set, so the mask does not change.
                            adid = decodeStringElement(descriptor, 0)
                            seen = seen or 1
                        }
                        1 -> {
                            ua = decodeStringElement(descriptor, 1)
                            seen = seen or 2
                        }
                        2 -> {
                            ip = decodeStringElement(descriptor, 2)
                            seen = seen or 4
                        }
                        3 -> {
                            os = decodeStringElement(descriptor, 3)
                            seen = seen or 8
                        }
                        4 -> {
                            osv = decodeStringElement(descriptor, 4)
                            seen = seen or 16
                        }
                        5 -> {
                            model = decodeStringElement(descriptor, 5)
                            seen = seen or 32
                        }
                        6 -> {
                            connection = decodeStringElement(descriptor, 6)
                            seen = seen or 64
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            // The mask tells DeviceInfo which elements were present; marker is always null here.
            DeviceInfo(
                seen, adid, ua, ip, os, osv, model,
                connection, marker,
            )
        }
    }
    /**
     * Order must match descriptor indices; all seven elements are non-null strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // Each position returns String.serializer(); adding a non-string element would need a
        // matching entry at the same index.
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
