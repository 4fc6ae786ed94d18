/*
 * Controls navigation in the in-app browser's WebView. URLs with an http or https scheme load in
 * place, and any other scheme goes to the system as a view intent. Pages with SSL errors are
 * refused.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoBrowserActivity
import android.content.Intent
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BrowserWebViewClient(val activity: EvmetoBrowserActivity) : WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request?.url == null) return false

        // The scheme is lowercased, so HTTPS also loads in place. A missing scheme becomes empty
        // and takes the external branch.
        return when (request.url.scheme?.lowercase() ?: "") {
            "http", "https" -> false
            else -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: Exception) {
                    // No app can handle this URL; the WebView still does not load it
                }
            true
        }
    }
    }


    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    }
}
