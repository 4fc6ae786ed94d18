/*
 * Mutable box for one long timestamp, which stays 0 until something assigns it.
 */
package ai.evmeto.ads;

public final class TimestampHolder {
    public long timestampMs = 0;
}
