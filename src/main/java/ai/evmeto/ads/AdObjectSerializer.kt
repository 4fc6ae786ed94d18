/*
 * Converts AdObject to and from a six-element structure through kotlinx.serialization's internal
 * generated-serializer API, which is why invisible-member warnings are suppressed. Encoding hands
 * field writing to AdObject.writeSelf. Decoding reads elements either in fixed order or by index,
 * sets one bit per element read, and passes that mask to the AdObject constructor with the decoded
 * values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

internal object AdObjectSerializer : GeneratedSerializer<AdObject> {
    /**
     * Element indices 0 to 5 here must match childSerializers and every decode branch below. Only
     * ad_type is marked optional.
     */
    override val descriptor = PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.AdObject", this, 6).apply {
        addElement("creative_url", false)
        addElement("campaign_id", false)
        addElement("advertiser_id", false)
        addElement("ad_group_id", false)
        addElement("event_ts", false)
        addElement("ad_type", true)
    }
    /**
     * Same order as the descriptor. The last entry is nullable, so ad_type may be null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer, StringSerializer, LongSerializer, AdType.serializer().nullable)
    override fun serialize(encoder: Encoder, value: AdObject) {
        val output = encoder.beginStructure(descriptor)
        AdObject.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder) = run {
        // Bit n is set when element n is read. If all six are read, the mask is 1+2+4+8+16+32 =
        // 63.
        var seen = 0
        var creativeUrl: String? = null
        var campaignId: String? = null
        var advertiserId: String? = null
        var adGroupId: String? = null
        var eventTs = 0L
        var adType: AdType? = null
        val input = decoder.beginStructure(descriptor)
        // This path is taken when the decoder reports that every element comes in index order, so
        // no index lookup is needed.
        if (input.decodeSequentially()) {
            creativeUrl = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
            campaignId = input.decodeStringElement(descriptor, 1)
            seen = seen or 2
            advertiserId = input.decodeStringElement(descriptor, 2)
            seen = seen or 4
            adGroupId = input.decodeStringElement(descriptor, 3)
            seen = seen or 8
            eventTs = input.decodeLongElement(descriptor, 4)
            seen = seen or 16
            adType = input.decodeNullableSerializableElement(descriptor, 5, AdType.serializer(), adType)
            seen = seen or 32
        } else {
            loop@ while (true) {
                // Elements may arrive in any order. A missing element leaves its bit clear and its
                // variable at null or 0L.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> { creativeUrl = input.decodeStringElement(descriptor, 0); seen = seen or 1 }
                    1 -> { campaignId = input.decodeStringElement(descriptor, 1); seen = seen or 2 }
                    2 -> { advertiserId = input.decodeStringElement(descriptor, 2); seen = seen or 4 }
                    3 -> { adGroupId = input.decodeStringElement(descriptor, 3); seen = seen or 8 }
                    4 -> { eventTs = input.decodeLongElement(descriptor, 4); seen = seen or 16 }
                    5 -> { adType = input.decodeNullableSerializableElement(descriptor, 5, AdType.serializer(), adType); seen = seen or 32 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // The mask reaches AdObject together with the values, so the constructor sees which
        // elements were actually present.
        AdObject(seen, creativeUrl, campaignId, advertiserId, adGroupId, eventTs, adType, null)
    }
}
