/*
 * Catches uncaught exceptions from coroutines whose context holds this handler and only logs each
 * one's class name and message.
 */
package ai.evmeto.ads

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class LoaderExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Nothing is rethrown; the exception ends here after logging.
        log("EvmetoAdLoader: uncaught error on the load pipeline: ${exception.javaClass.simpleName}: ${exception.message}")
    }
}
