package ai.evmeto.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the snake_case wire keys, so renaming a property keeps the format.
 */
@Serializable
data class EvmetoDramaRecord(
    @SerialName("series_id") val seriesId: String,
    @SerialName("last_watched_episode") val lastWatchedEpisode: Int,
    @SerialName("unlocked_episode") val unlockedEpisode: Int,
    @SerialName("drama_title") val dramaTitle: String? = null,
)
