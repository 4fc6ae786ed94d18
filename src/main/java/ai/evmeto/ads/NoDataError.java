/*
 * Defines an EvmetoError built with "NoData", plus a shared NO_DATA instance.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoError;

public final class NoDataError extends EvmetoError {

    public static final NoDataError NO_DATA = new NoDataError();

    public NoDataError() {
        super("NoData", null);
    }
}
