package ai.evmeto.ads

import android.content.Context

/**
 * Opens a click URL in the system browser through [ExternalBrowserTracker]
 * and passes the tracker's result to [onResult].
 */
class ClickOpenPipeline(
    private val contextProvider: () -> Context?,
    private val onResult: ((url: String, openCount: Int) -> Unit)?,
) {
    fun openInBrowser(target: String, clickSource: String?) {
        // A null or empty clickSource, or a missing context, returns without calling onResult.
        val url = clickSource?.takeIf { it.isNotEmpty() } ?: return
        val context = contextProvider() ?: return
        ExternalBrowserTracker.launch(context, url) { returnedUrl, openCount ->
            onResult?.invoke(returnedUrl, openCount)
        }
    }
}
