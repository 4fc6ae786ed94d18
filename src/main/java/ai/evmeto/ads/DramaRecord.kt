/*
 * Holds a drama's title, series id, last-watched and unlocked episode numbers; every field is
 * nullable and defaults to null.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable
data class DramaRecord(
    val drama_title: String? = null,
    val series_id: String? = null,
    val last_watched_episode: Int? = null,
    val unlocked_episode: Int? = null
)

/** AdRequestFactory's name for [DramaRecord]. */
typealias DramaWatchRecord = DramaRecord
