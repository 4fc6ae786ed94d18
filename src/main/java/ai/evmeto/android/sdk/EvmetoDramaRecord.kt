/*
 * A serializable record holding a series id, the last watched and unlocked episode numbers and an
 * optional title. EvmetoDramaRecordSerializer decodes through the internal constructor, which
 * accepts the data only when the seen mask marks all three required fields. It encodes through
 * writeSelf, using the same element order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.android.sdk

import kotlinx.serialization.SerialName
import ai.evmeto.ads.EvmetoDramaRecordSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * SerialName fixes the snake_case wire keys, so renaming a property keeps the format.
 */
@Serializable(with = EvmetoDramaRecordSerializer::class)
data class EvmetoDramaRecord(
    @SerialName("series_id") val seriesId: String,
    @SerialName("last_watched_episode") val lastWatchedEpisode: Int,
    @SerialName("unlocked_episode") val unlockedEpisode: Int,
    @SerialName("drama_title") val dramaTitle: String? = null,
) {
    /** Decoding constructor for [EvmetoDramaRecordSerializer]: bits 0 to 2 of [seen] are required. */
    internal constructor(
        seen: Int, seriesId: String?, lastWatchedEpisode: Int, unlockedEpisode: Int, dramaTitle: String?,
        marker: SerializationConstructorMarker?,
    ) : this(
        seriesId.takeIf { seen and 0b0111 == 0b0111 } ?: missing(seen),
        lastWatchedEpisode, unlockedEpisode, dramaTitle,
    )

    companion object {
        private fun missing(seen: Int): Nothing {
            // For example, seen 0b0101 lacks bit 1, so last_watched_episode is reported as
            // missing.
            throwMissingFieldException(seen, 0b0111, EvmetoDramaRecordSerializer.descriptor)
            // throwMissingFieldException is not declared to return Nothing, so this throw gives
            // the function its Nothing type.
            throw IllegalStateException()
        }

        /** Writes the three required fields, and drama_title when set (or defaults are encoded). */
        internal fun writeSelf(self: EvmetoDramaRecord, output: CompositeEncoder, desc: SerialDescriptor) {
            // Element indexes 0 to 2 follow the declaration order and match bits 0 to 2 checked by
            // the decoding constructor.
            output.encodeStringElement(desc, 0, self.seriesId)
            output.encodeIntElement(desc, 1, self.lastWatchedEpisode)
            output.encodeIntElement(desc, 2, self.unlockedEpisode)
            // When the title is null and the format does not encode defaults, element 3 is left
            // out of the output.
            if (output.shouldEncodeElementDefault(desc, 3) || self.dramaTitle != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.dramaTitle)
        }
    }
}
