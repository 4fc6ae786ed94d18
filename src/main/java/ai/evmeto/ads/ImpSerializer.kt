/*
 * Converts BidImp to and from kotlinx.serialization formats by hand, in the shape the
 * serialization plugin produces. The file-level suppression lets it use the library's internal
 * GeneratedSerializer and PluginGeneratedSerialDescriptor. The descriptor fixes eight named
 * elements and their indices, and childSerializers lists one serializer for each index in the same
 * order. Writing is handed to BidImp.writeSelf. Reading collects each element into a local,
 * records which ones appeared in a bitmask, and passes that mask to the BidImp constructor.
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
internal object ImpSerializer : GeneratedSerializer<BidImp> {

    /**
     * Element order sets the indices 0 to 7 that deserialize matches on and the bit each element
     * sets in seen, so adding or reordering an element means changing the descriptor,
     * childSerializers, deserialize and the count 8 together; only id is added with false, which
     * makes it the one element that is not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.openrtb.Imp", this, 8).apply {
        addElement("id", false)
        addElement("tagid", true)
        addElement("bidfloor", true)
        addElement("bidfloorcur", true)
        addElement("secure", true)
        addElement("displaymanager", true)
        addElement("displaymanagerver", true)
        addElement("custom", true)
    }

    /**
     * Index i here must hold the serializer for element i of the descriptor; every element except
     * id is wrapped in nullable, and custom uses CustomExtSerializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            String.serializer().nullable,
            Double.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            CustomExtSerializer.nullable,
        )
    }

    override fun serialize(encoder: Encoder, value: BidImp) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Field output is left to BidImp.writeSelf, which gets this same descriptor so the indices
        // it writes under match the ones above.
        BidImp.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): BidImp {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        // each bit of seen marks an element that was present in the input
        var seen = 0
        var id: String? = null
        var tagId: String? = null
        var bidFloor: Double? = null
        var bidFloorCur: String? = null
        var secure: Int? = null
        var displayManager: String? = null
        var displayManagerVer: String? = null
        var custom: CustomExt? = null
        // A decoder that reports sequential decoding delivers every element in descriptor order,
        // so each index is read exactly once and seen is set to 255, with all eight bits on.
        if (input.decodeSequentially()) {
            id = input.decodeStringElement(desc, 0)
            tagId = input.decodeNullableSerializableElement(desc, 1, String.serializer(), tagId)
            bidFloor = input.decodeNullableSerializableElement(desc, 2, Double.serializer(), bidFloor)
            bidFloorCur = input.decodeNullableSerializableElement(desc, 3, String.serializer(), bidFloorCur)
            secure = input.decodeNullableSerializableElement(desc, 4, Int.serializer(), secure)
            displayManager = input.decodeNullableSerializableElement(desc, 5, String.serializer(), displayManager)
            displayManagerVer = input.decodeNullableSerializableElement(desc, 6, String.serializer(), displayManagerVer)
            custom = input.decodeNullableSerializableElement(desc, 7, CustomExtSerializer, custom)
            seen = 255
        } else {
            var decoding = true
            // Otherwise elements can come in any order and any of them can be missing; the loop
            // runs until DECODE_DONE, and an index outside 0 to 7 throws UnknownFieldException.
            while (decoding) {
                val index = input.decodeElementIndex(desc)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        id = input.decodeStringElement(desc, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        tagId = input.decodeNullableSerializableElement(desc, 1, String.serializer(), tagId)
                        seen = seen or 0x2
                    }
                    2 -> {
                        bidFloor = input.decodeNullableSerializableElement(desc, 2, Double.serializer(), bidFloor)
                        seen = seen or 0x4
                    }
                    3 -> {
                        bidFloorCur = input.decodeNullableSerializableElement(desc, 3, String.serializer(), bidFloorCur)
                        seen = seen or 0x8
                    }
                    4 -> {
                        secure = input.decodeNullableSerializableElement(desc, 4, Int.serializer(), secure)
                        seen = seen or 0x10
                    }
                    5 -> {
                        displayManager = input.decodeNullableSerializableElement(desc, 5, String.serializer(), displayManager)
                        seen = seen or 0x20
                    }
                    6 -> {
                        displayManagerVer = input.decodeNullableSerializableElement(desc, 6, String.serializer(), displayManagerVer)
                        seen = seen or 0x40
                    }
                    7 -> {
                        custom = input.decodeNullableSerializableElement(desc, 7, CustomExtSerializer, custom)
                        seen = seen or 0x80
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // Returns with the presence mask first and null last; for input holding only id and
        // bidfloor the mask is 0x1 or 0x4, which is 5, and the absent fields stay null.
        return BidImp(seen, id, tagId, bidFloor, bidFloorCur, secure, displayManager, displayManagerVer, custom, null)
    }
}
