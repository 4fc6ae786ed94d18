/*
 * Defines an EvmetoError built with "NoBid", plus a shared NO_BID instance.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoError;

public final class NoBidError extends EvmetoError {

    public static final NoBidError NO_BID = new NoBidError();

    public NoBidError() {
        super("NoBid", null);
    }
}
