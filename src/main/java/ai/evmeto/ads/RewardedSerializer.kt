/*
 * Serializes Rewarded, which carries no serialized properties. Encoding opens one structure, lets
 * Rewarded.writeSelf fill it, and then closes it. Decoding only checks that the structure is empty
 * and returns a fresh Rewarded().
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object RewardedSerializer : GeneratedSerializer<Rewarded> {

    /**
     * The zero element count matches the empty childSerializers array.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.Rewarded", this, 0)

    override fun childSerializers(): Array<KSerializer<*>> = emptyArray()

    override fun serialize(encoder: Encoder, value: Rewarded) {
        val composite = encoder.beginStructure(descriptor)
        Rewarded.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Rewarded {
        val composite = decoder.beginStructure(descriptor)

        // In sequential mode nothing is read, since there are no elements. Otherwise one index is
        // read, and anything other than DECODE_DONE means an unexpected field, which throws
        // UnknownFieldException.
        if (!composite.decodeSequentially()) {
            val index = composite.decodeElementIndex(descriptor)
            if (index != CompositeDecoder.DECODE_DONE) {
                throw UnknownFieldException(index)
            }
        }

        // This closes the structure opened by beginStructure before the result is returned.
        composite.endStructure(descriptor)
        return Rewarded()
    }
}
