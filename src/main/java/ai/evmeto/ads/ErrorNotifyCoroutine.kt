package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoError

/** Coroutine body that delivers [error] to [callback]. */
class ErrorNotifyCoroutine(
    private val callback: (EvmetoError) -> Unit,
    private val error: EvmetoError,
) {
    suspend fun notifyError() {
        // Runs on the caller's dispatcher; no context switch here.
        callback(error)
    }
}
