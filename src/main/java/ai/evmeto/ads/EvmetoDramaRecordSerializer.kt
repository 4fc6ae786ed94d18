/*
 * Serializes EvmetoDramaRecord as a four-element structure: series_id, last_watched_episode,
 * unlocked_episode and a nullable drama_title. Encoding hands the fields to the record's writeSelf
 * between beginStructure and endStructure. Decoding reads the elements either in order or by
 * index, keeps a bit mask of the ones it saw, and passes that mask to the record's constructor.
 * The suppressions let the file use kotlinx.serialization's internal serializer classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoDramaRecord
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object EvmetoDramaRecordSerializer : GeneratedSerializer<EvmetoDramaRecord> {
    /**
     * Element indices 0 to 3 follow this order, and only drama_title is marked optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.EvmetoDramaRecord", this, 4).apply {
            addElement("series_id", false)
            addElement("last_watched_episode", false)
            addElement("unlocked_episode", false)
            addElement("drama_title", true)
        }

    /**
     * The serializers are listed in element-index order; the title's is nullable, so an explicit
     * null decodes.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, IntSerializer, IntSerializer, StringSerializer.nullable)

    override fun serialize(encoder: Encoder, value: EvmetoDramaRecord) {
        val output = encoder.beginStructure(descriptor)
        EvmetoDramaRecord.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): EvmetoDramaRecord {
        val input = decoder.beginStructure(descriptor)
        var seriesId: String? = null
        var lastWatched = 0
        var unlocked = 0
        var title: String? = null
        // Bit set of the element indices that were decoded
        var mask = 0

        // A sequential decoder supplies every element in order, so all four bits are set at once.
        if (input.decodeSequentially()) {
            seriesId = input.decodeStringElement(descriptor, 0)
            lastWatched = input.decodeIntElement(descriptor, 1)
            unlocked = input.decodeIntElement(descriptor, 2)
            title = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer, title)
            mask = 0b1111
        } else {
            // Otherwise elements arrive in any order until DECODE_DONE, and an index outside 0 to
            // 3 throws. For example, input holding only series_id and last_watched_episode leaves
            // mask 0b0011, unlocked at 0 and title null.
            loop@ while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> { seriesId = input.decodeStringElement(descriptor, 0); mask = mask or 0b0001 }
                    1 -> { lastWatched = input.decodeIntElement(descriptor, 1); mask = mask or 0b0010 }
                    2 -> { unlocked = input.decodeIntElement(descriptor, 2); mask = mask or 0b0100 }
                    3 -> { title = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer, title); mask = mask or 0b1000 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Elements that were not seen reach the constructor with the initial values above, null or
        // 0, next to the mask.
        return EvmetoDramaRecord(mask, seriesId, lastWatched, unlocked, title, null)
    }
}
