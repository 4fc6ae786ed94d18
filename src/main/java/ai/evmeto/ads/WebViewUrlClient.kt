/*
 * Drives a WebView showing an ad page, reapplying the host's video fixes on every page start and
 * finish and injecting the bridge script once a page finishes. Taps on http, https or intent links
 * other than the initial URL are reported to the host and opened by it, not loaded inline.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewUrlClient(
    private val host: FeedAdH5View,
    private val webView: WebView,
    private val initialUrl: String,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        super.onPageStarted(view, url, favicon)
        FeedAdH5View.applyVideoFixes(host, webView)
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        FeedAdH5View.applyVideoFixes(host, webView)
        FeedAdH5View.injectBridgeScript(host, webView)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request ?: return false
        val url = request.url?.toString() ?: return false
        val scheme = request.url.scheme?.lowercase().orEmpty()

        // Loading the initial URL itself stays in the WebView and is never treated as a click.
        if (url == initialUrl) {
            return false
        }
        when (scheme) {
            "http", "https", "intent" -> {
                // Only the first click resolves the base URL
                if (host.pendingBaseUrl == null) {
                    // If onClicked returns null, pendingBaseUrl stays null and the next click
                    // calls it again.
                    host.pendingBaseUrl = host.onClicked.invoke(url)
                }
                host.openLink(url)
                return true
            }
        }
        // Other schemes fall through to the WebView's default loading.
        return false
    }

}
