/*
 * Reads and writes AdLoadReceivedValidResponseMessage with kotlinx.serialization under a
 * nine-element descriptor. Decoding records each element that arrives as one bit in a mask. It
 * then rejects input that lacks any element other than "type" and builds the message, using the
 * constructor default when "type" is absent. Encoding hands the fields to the message's writeSelf.
 * Indices 0 to 8 link the addElement order, childSerializers and both decode branches, so all
 * three must stay aligned.
 */
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object AdLoadReceivedValidResponseMessageSerializer : GeneratedSerializer<AdLoadReceivedValidResponseMessage> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.AdLoadReceivedValidResponseMessage",
        this,
        9
    ).apply {
        // The second argument marks an element optional, and only "type" is. "user" and "content"
        // must still be present even though their values may be null.
        addElement("type", true)
        addElement("timestamp", false)
        addElement("bid_floor", false)
        addElement("bid_id", false)
        addElement("ad_unit_id", false)
        addElement("device", false)
        addElement("app", false)
        addElement("user", false)
        addElement("content", false)
    }

    /**
     * Returns one serializer per element, in index order. user and content are wrapped nullable so
     * that an explicit null value is accepted.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            Long.serializer(),
            Double.serializer(),
            String.serializer(),
            String.serializer(),
            DeviceInfoSerializer,
            AppInfoSerializer,
            UserInfoSerializer.nullable,
            ContentSerializer.nullable
        )
    }

    override fun deserialize(decoder: Decoder): AdLoadReceivedValidResponseMessage {
        val composite = decoder.beginStructure(descriptor)
        // Bit i is set once element i has been decoded: bit 0 is type and bit 8 is content.
        var seen = 0
        var type: String? = null
        // These primitive defaults are placeholders, because the seen check below rejects any
        // input that never sets them.
        var timestamp: Long = 0
        var bidFloor: Double = 0.0
        var bidId: String? = null
        var adUnitId: String? = null
        var device: DeviceInfo? = null
        var app: AppInfo? = null
        var user: User? = null
        var content: ContentContext? = null

        // Used when the decoder supplies every element in declared order. All nine elements are
        // read directly and the mask becomes 0x1FF, which has all nine bits set.
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(descriptor, 0)
            timestamp = composite.decodeLongElement(descriptor, 1)
            bidFloor = composite.decodeDoubleElement(descriptor, 2)
            bidId = composite.decodeStringElement(descriptor, 3)
            adUnitId = composite.decodeStringElement(descriptor, 4)
            device = composite.decodeSerializableElement(descriptor, 5, DeviceInfoSerializer, device)
            app = composite.decodeSerializableElement(descriptor, 6, AppInfoSerializer, app)
            user = composite.decodeNullableSerializableElement(descriptor, 7, UserInfoSerializer, user)
            content = composite.decodeNullableSerializableElement(descriptor, 8, ContentSerializer, content)
            seen = 0x1FF
        } else {
            // Elements arrive in any order until DECODE_DONE, and an index outside 0 to 8 throws
            // UnknownFieldException. A repeated element overwrites the earlier value; for object
            // elements, the earlier value is passed to the decoder as the previous one.
            loop@ while (true) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> { type = composite.decodeStringElement(descriptor, 0); seen = seen or 0x1 }
                    1 -> { timestamp = composite.decodeLongElement(descriptor, 1); seen = seen or 0x2 }
                    2 -> { bidFloor = composite.decodeDoubleElement(descriptor, 2); seen = seen or 0x4 }
                    3 -> { bidId = composite.decodeStringElement(descriptor, 3); seen = seen or 0x8 }
                    4 -> { adUnitId = composite.decodeStringElement(descriptor, 4); seen = seen or 0x10 }
                    5 -> { device = composite.decodeSerializableElement(descriptor, 5, DeviceInfoSerializer, device); seen = seen or 0x20 }
                    6 -> { app = composite.decodeSerializableElement(descriptor, 6, AppInfoSerializer, app); seen = seen or 0x40 }
                    7 -> { user = composite.decodeNullableSerializableElement(descriptor, 7, UserInfoSerializer, user); seen = seen or 0x80 }
                    8 -> { content = composite.decodeNullableSerializableElement(descriptor, 8, ContentSerializer, content); seen = seen or 0x100 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // The structure is closed before validation, so a missing-field error is raised only after
        // the whole object has been consumed.
        composite.endStructure(descriptor)

        // Every element except "type" is required
        if ((seen and 0x1FE) != 0x1FE) {
            // 0x1FE covers bits 1 to 8. For example, with bid_id and user absent, seen is 0x177
            // and the masked value 0x176 differs from 0x1FE. Bits 3 and 7 then yield the names
            // bid_id and user.
            val missing = (1 until 9).filter { (seen and (1 shl it)) == 0 }.map { descriptor.getElementName(it) }
            throw MissingFieldException(missing, descriptor.serialName)
        }

        // The non-null assertions below depend on the check above, because each required bit is
        // set only after its decoder returned a value. type stays null only when the unordered
        // loop never met it.
        return if (type != null) {
            AdLoadReceivedValidResponseMessage(
                type,
                timestamp,
                bidFloor,
                bidId!!,
                adUnitId!!,
                device!!,
                app!!,
                user,
                content
            )
        } else {
            // "type" was absent, so its declared default applies
            AdLoadReceivedValidResponseMessage(
                timestamp = timestamp,
                bid_floor = bidFloor,
                bid_id = bidId!!,
                ad_unit_id = adUnitId!!,
                device = device!!,
                app = app!!,
                user = user,
                content = content
            )
        }
    }

    /**
     * Writing is delegated to the message class's own writeSelf function, between the start and
     * end of the structure.
     */
    override fun serialize(encoder: Encoder, value: AdLoadReceivedValidResponseMessage) {
        val composite = encoder.beginStructure(descriptor)
        AdLoadReceivedValidResponseMessage.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
}
