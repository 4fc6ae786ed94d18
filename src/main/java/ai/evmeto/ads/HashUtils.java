/*
 * Mixes a string's hash code with a seed and a multiplier.
 */
package ai.evmeto.ads;

public abstract class HashUtils {

    public static int combineHash(final String value, final int seed, final int shuffle) {
        // Int arithmetic wraps on overflow; for "a" (hash 97), seed 3, shuffle 2 gives 200.
        return (value.hashCode() + seed) * shuffle;
    }
}
