/*
 * Drives the state of the creative WebView's WebViewCreativeRenderer from the page lifecycle. On
 * page start it re-applies the bridge script, background colour and autoplay guard. On page finish
 * it marks the load done, completes a pending prerender or media freeze, and fires a deferred
 * viewability notice. Navigation and subresource hooks keep the creative on its own page and,
 * below the viewport gate, stub external stylesheets. Main-frame network and HTTP errors go to the
 * renderer, and a lost render process resets the renderer's fields and discards the WebView. The
 * client reads and writes the renderer's fields directly, so it shares all of its state with that
 * renderer.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.util.Locale

internal class CreativeWebViewClient(
    private val renderer: WebViewCreativeRenderer,
    private val wv: WebView,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Without a document-start script handler the bridge script is
        // injected on every page start instead.
        if (renderer.documentStartHandler == null) {
            WebViewCreativeRenderer.injectBridgeScript(renderer, wv)
        }
        renderer.applyBackgroundColor(wv)
        // While prerendering, the guard is applied at both the start and the finish of the page,
        // so it is present before and after the creative's own scripts run.
        if (renderer.prerendering) {
            WebViewCreativeRenderer.injectAutoplayGuard(renderer, wv)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        renderer.loadFinished = true
        renderer.applyBackgroundColor(wv)
        if (renderer.prerendering) {
            WebViewCreativeRenderer.injectAutoplayGuard(renderer, wv)
        }
        renderer.hideProgressBarNow()
        // A pending prerender callback takes priority. The deferred media-only freeze is applied
        // only when no callback is waiting and the renderer has already reached PRERENDERED. Its
        // flag is cleared first so the freeze runs once.
        if (renderer.onPrerenderReady != null) {
            renderer.finishPrerender(true)
        } else if (renderer.mediaOnlyFreeze && renderer.state == RenderState.PRERENDERED) {
            renderer.mediaOnlyFreeze = false
            renderer.freezeMedia(true)
        }
        // The flag is cleared before notifyViewable so a later page finish does not report
        // viewability a second time.
        if (renderer.backstopPending) {
            renderer.backstopPending = false
            renderer.notifyViewable()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val urlString = uri.toString()
        // The scheme is lowercased with Locale.ROOT so HTTPS or Intent also match. A null scheme
        // becomes empty and falls to the else branch, which lets the WebView load it.
        val scheme = request.url.scheme?.lowercase(Locale.ROOT).orEmpty()
        // Allow loads of the page itself
        if (urlString == renderer.currentUrl) return false
        // Block http/https/intent navigations; other schemes load normally
        return when (scheme) {
            "intent", "http", "https" -> {
                Log.w(
                    "WebViewCreativeRenderer: blocked page navigation to $urlString (use evmeto.open())"
                )
                true
            }
            else -> false
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Below the viewport gate an external stylesheet is answered with an
        // empty sheet, so a pending remote load cannot keep the creative's own
        // scripts from running. Other resources load normally.
        if (!renderer.requiresViewportFallback()) return null
        if (request == null) return null
        if (request.isForMainFrame) return null
        if (request.url.scheme?.lowercase(Locale.ROOT)
                ?.let { it == "http" || it == "https" } != true
        ) return null
        val accept = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value ?: return null
        if (!accept.contains("text/css", ignoreCase = true)) return null
        ai.evmeto.ads.ErrorReporter.warn(
            "WebViewCreativeRenderer: refused external stylesheet ${request.url} — an h5_zip bundle " +
                "must be self-contained, and a pending remote sheet blocks the " +
                "creative's own scripts from running"
        )
        return WebResourceResponse(
            "text/css", "utf-8", ByteArrayInputStream(ByteArray(0))
        )
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; only a main-frame failure is reported, with the error
        // code in the message.
        if (request?.isForMainFrame == true) {
            renderer.reportMainFrameError("net error ${error?.errorCode}", "network", null)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) {
            renderer.reportMainFrameError("http ${errorResponse?.statusCode}", "http", errorResponse?.statusCode)
        }
    }

    /**
     * Drops the creative when the WebView's render process is gone, reports
     * it, and returns `true` so the host app's own process stays alive.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        val didCrash = detail?.didCrash() == true
        ai.evmeto.ads.ErrorReporter.warn(
            "WebViewCreativeRenderer: render process gone (didCrash=${detail?.didCrash()}) — creative dropped, host app kept alive"
        )
        // Attributed to the current ad, or to the prerendered one if there is none.
        ErrorReporter.report(
            if (didCrash) "crash" else "render", "render",
            if (didCrash) "webview render process crashed" else "webview render process killed by the system",
            bid = (renderer.context ?: renderer.prerenderContext)?.tracking?.bidId,
            url = renderer.currentUrl ?: (renderer.context ?: renderer.prerenderContext)?.remoteUrl,
        )
        // Reset the renderer and release a pending prerender callback.
        val dead = renderer.webView
        renderer.webView = null
        renderer.state = RenderState.INITIAL
        renderer.paused = false
        renderer.currentUrl = null
        // The callback is detached and its timeout removed before it is invoked, so neither the
        // timeout nor a later page finish can fire it again.
        renderer.onPrerenderReady?.let { cb ->
            renderer.onPrerenderReady = null
            renderer.prerenderTimeout?.let { renderer.mainHandler.removeCallbacks(it) }
            renderer.prerenderTimeout = null
            renderer.prerendering = false
            cb.invoke()
        }
        dead?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            try {
                it.destroy()
            } catch (_: Exception) {
                // The WebView is discarded either way.
            }
        }
        return true
    }
}
