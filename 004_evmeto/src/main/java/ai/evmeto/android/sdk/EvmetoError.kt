package ai.evmeto.android.sdk

/**
 * Errors that can occur in the SDK.
 */
sealed class EvmetoError(message: String) : Throwable(message)
