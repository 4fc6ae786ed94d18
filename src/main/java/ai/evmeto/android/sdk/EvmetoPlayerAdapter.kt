/*
 * Exposes a player's current playback position in milliseconds and whether it is playing.
 */
package ai.evmeto.android.sdk

public interface EvmetoPlayerAdapter {
    public val currentPositionMs: Long
    public val isPlaying: Boolean
}
