/*
 * Handles page events for the ad web view in EvmetoWebViewActivity. When a page finishes loading,
 * it injects the bridge polyfill and notifies the listener stored under the activity's sessionId.
 * Errors are passed on only when the main frame fails to load.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ActivityWebViewClient(
    private val activity: EvmetoWebViewActivity,
    private val webView: WebView,
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.injectBridgePolyfill()
        // If no listener is stored for sessionId, or get() returns null, the callback is skipped.
        EvmetoWebViewActivity.listeners[activity.sessionId]?.get()
            ?.onWebViewFinishedLoad(activity)
    }

    // Links with an intent or web scheme are handed to the activity instead of loading in place.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        val urlString = url.toString()
        val scheme = request.url.scheme.orEmpty().lowercase()

        return when {
            // A navigation to the WebView's originalUrl stays in place, so reloading the first
            // page is never intercepted.
            urlString == webView.originalUrl -> false
            scheme == "intent" || scheme == "http" || scheme == "https" -> {
                // A click goes through the bridge only while lastClickId is null, and it is sent
                // before the URL is opened.
                if (activity.lastClickId == null) {
                    WebViewBridge(activity).click()
                }
                activity.handleOpenURL(urlString)
                true
            }
            else -> false
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        e: WebResourceError?,
    ) {
        super.onReceivedError(view, request, e)
        // Failed subresources are ignored, and only main-frame failures reach handleLoadError.
        if (request?.isForMainFrame == true) {
            activity.handleLoadError(e)
        }
    }
}
