package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError

/**
 * Error that is thrown when internal error happens.
 */
data class InternalError(val details: String) : EvmetoError("InternalError: $details", null)
