/*
 * Serializable pair of integer width and height, printed by toString.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Width and height.
 * 
 * [w] Width.
 * [h] Height.
 */
@Serializable
data class AdSize(val w: Int, val h: Int) {
    companion object

    override fun toString(): String = "Feed(w=$w, h=$h)"
}
