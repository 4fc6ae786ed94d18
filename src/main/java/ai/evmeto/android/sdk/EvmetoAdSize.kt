/*
 * Ad size in dp; construction throws IllegalArgumentException unless both dimensions are positive.
 */
package ai.evmeto.android.sdk

public class EvmetoAdSize(
    public val widthDp: Int,
    public val heightDp: Int,
) {
    init {
        require(widthDp > 0 && heightDp > 0) { "EvmetoAdSize dimensions must be positive (dp)" }
    }
}
