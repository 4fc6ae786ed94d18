/*
 * Converts AdLoadRequestedMessage values to and from kotlinx.serialization structures, using a
 * fixed eight-element descriptor. Encoding opens a structure and hands the writing of elements to
 * the message's writeSelf. Decoding opens a structure and reads either every element in index
 * order or whichever elements the decoder reports. Each element read sets one bit in a mask. The
 * structure is then closed, and the collected values and the mask go together into the message
 * constructor.
 */
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
internal object AdLoadRequestedMessageSerializer : GeneratedSerializer<AdLoadRequestedMessage> {
    // Only "type" may be left out of the input; every other element is required.
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdLoadRequestedMessage",
        this,
        8,
    ).apply {
        addElement("type", true)
        addElement("timestamp", false)
        addElement("bid_floor", false)
        addElement("ad_unit_id", false)
        addElement("device", false)
        addElement("app", false)
        addElement("user", false)
        addElement("content", false)
    }

    /**
     * Entries follow descriptor index order, so positions 6 and 7 line up with user and content,
     * the two elements whose values may be null.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Long.serializer(),
        Double.serializer(),
        String.serializer(),
        ai.evmeto.ads.DeviceInfo.serializer(),
        ai.evmeto.ads.AppInfo.serializer(),
        ai.evmeto.ads.UserInfo.serializer().nullable,
        ai.evmeto.ads.Content.serializer().nullable,
    )

    public override fun serialize(encoder: Encoder, `value`: AdLoadRequestedMessage): Unit {
        val localDesc = descriptor
        val localOutput = encoder.beginStructure(localDesc)
        // writeSelf writes the elements, so it must run between beginStructure and endStructure.
        AdLoadRequestedMessage.writeSelf(value, localOutput, localDesc)
        localOutput.endStructure(localDesc)
    }

    public override fun deserialize(decoder: Decoder): AdLoadRequestedMessage {
        val localDesc = descriptor

        // Bit i of seen0 is set once element i has been read; for example, reading only type and
        // timestamp gives 0b11 = 3.
        var seen0: Int
        var local0: String? = null
        // Primitive slots start at zero rather than null, so an absent timestamp or bid_floor
        // still reaches the constructor as 0, with its bit clear.
        var local1: Long = 0L
        var local2: Double = 0.0
        var local3: String? = null
        var local4: ai.evmeto.ads.DeviceInfo? = null
        var local5: ai.evmeto.ads.AppInfo? = null
        var local6: ai.evmeto.ads.UserInfo? = null
        var local7: ai.evmeto.ads.Content? = null
        val input = decoder.beginStructure(localDesc)
        // When the decoder reads sequentially, all eight elements are read in index order, so all
        // eight bits end up set and seen0 is 255.
        if (input.decodeSequentially()) {
            var bitMask0 = 0
            local0 = input.decodeStringElement(localDesc, 0)
            bitMask0 = bitMask0 or (1 shl 0)
            local1 = input.decodeLongElement(localDesc, 1)
            bitMask0 = bitMask0 or (1 shl 1)
            local2 = input.decodeDoubleElement(localDesc, 2)
            bitMask0 = bitMask0 or (1 shl 2)
            local3 = input.decodeStringElement(localDesc, 3)
            bitMask0 = bitMask0 or (1 shl 3)
            // The slot's current value, still null at this point, is passed as the previous value
            // to the nested decoder.
            local4 = input.decodeSerializableElement(localDesc, 4, ai.evmeto.ads.DeviceInfo.serializer(), local4)
            bitMask0 = bitMask0 or (1 shl 4)
            local5 = input.decodeSerializableElement(localDesc, 5, ai.evmeto.ads.AppInfo.serializer(), local5)
            bitMask0 = bitMask0 or (1 shl 5)
            local6 = input.decodeNullableSerializableElement(localDesc, 6, ai.evmeto.ads.UserInfo.serializer(), local6)
            bitMask0 = bitMask0 or (1 shl 6)
            local7 = input.decodeNullableSerializableElement(localDesc, 7, ai.evmeto.ads.Content.serializer(), local7)
            bitMask0 = bitMask0 or (1 shl 7)
            seen0 = bitMask0
        } else {
            seen0 = 0
            // Elements may arrive in any order and some may be missing; an element that appears
            // twice overwrites its slot, and its bit stays set.
            loopJ@ while (true) {
                when (val index = input.decodeElementIndex(localDesc)) {
                    0 -> {
                        local0 = input.decodeStringElement(localDesc, 0)
                        seen0 = seen0 or (1 shl 0)
                    }
                    1 -> {
                        local1 = input.decodeLongElement(localDesc, 1)
                        seen0 = seen0 or (1 shl 1)
                    }
                    2 -> {
                        local2 = input.decodeDoubleElement(localDesc, 2)
                        seen0 = seen0 or (1 shl 2)
                    }
                    3 -> {
                        local3 = input.decodeStringElement(localDesc, 3)
                        seen0 = seen0 or (1 shl 3)
                    }
                    4 -> {
                        local4 = input.decodeSerializableElement(localDesc, 4, ai.evmeto.ads.DeviceInfo.serializer(), local4)
                        seen0 = seen0 or (1 shl 4)
                    }
                    5 -> {
                        local5 = input.decodeSerializableElement(localDesc, 5, ai.evmeto.ads.AppInfo.serializer(), local5)
                        seen0 = seen0 or (1 shl 5)
                    }
                    6 -> {
                        local6 = input.decodeNullableSerializableElement(localDesc, 6, ai.evmeto.ads.UserInfo.serializer(), local6)
                        seen0 = seen0 or (1 shl 6)
                    }
                    7 -> {
                        local7 = input.decodeNullableSerializableElement(localDesc, 7, ai.evmeto.ads.Content.serializer(), local7)
                        seen0 = seen0 or (1 shl 7)
                    }
                    // The loop stops once the decoder reports no more elements; an index outside 0
                    // to 7 fails the whole decode.
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break@loopJ
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed only after all reads are finished, in either branch.
        input.endStructure(localDesc)
        // seen0 comes first, then the eight values in descriptor order; slots for elements that
        // were never read still hold their starting null or zero.
        return AdLoadRequestedMessage(
            seen0,
            local0,
            local1,
            local2,
            local3,
            local4,
            local5,
            local6,
            local7,
            null,
        )
    }
}
