package ai.evmeto.ads

import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface

/**
 * JavaScript interface exposed to the creative inside the WebView. Every
 * call is handed to the renderer through [WebViewCreativeRenderer.runWhenReady].
 */
internal class EvmetoJsBridge(
    private val host: WebViewCreativeRenderer,
) {
    /**
     * JavaScript calls arrive off the main thread; each one defers its work to the renderer
     * through runWhenReady.
     */
    @JavascriptInterface
    fun click() {
        click(null, null)
    }

    @JavascriptInterface
    fun click(url: String?, btnId: String?) {
        host.runWhenReady {
            val payload =
                "{\"clicked_target\":\"${url.orEmpty()}\",\"click_event\":\"${btnId.orEmpty()}\"}"
            // The click goes the renderer's click way, with the payload as its action.
            host.context?.let { it.onClick(payload, it.ctaUrl, host.lastTouchX, host.lastTouchY) }
        }
    }

    @JavascriptInterface
    fun open() {
        host.runWhenReady {
            host.handleEvmetoOpen()
        }
    }

    /**
     * The url and btnId arguments are ignored; every open and openURL overload behaves like
     * open().
     */
    @JavascriptInterface
    fun open(url: String) = open()

    @JavascriptInterface
    fun open(url: String, btnId: String) = open()

    // Camel-case aliases of open.
    @JavascriptInterface
    fun openURL() = open()

    @JavascriptInterface
    fun openURL(url: String) = open()

    @JavascriptInterface
    fun openURL(url: String, btnId: String) = open()

    @JavascriptInterface
    fun close() {
        host.runWhenReady {
            // Does nothing when there is no context or no close listener.
            host.context?.onRequestClose?.invoke()
        }
    }

    /** The creative tells the host whether it provides its own close control. */
    @JavascriptInterface
    fun useCustomClose(value: Boolean) {
        host.runWhenReady {
            // Without a context the flag is dropped, not stored.
            val context = host.context ?: return@runWhenReady
            context.onUseCustomClose?.invoke(value)
        }
    }

    /**
     * Haptic hint from the creative, performed on the renderer's container.
     * The style is mapped to a feedback constant on API 30+; older versions
     * always use VIRTUAL_KEY.
     */
    @JavascriptInterface
    fun haptic(style: String) {
        host.runWhenReady {
            // Without a container no feedback is performed.
            val target = host.container ?: return@runWhenReady
            // CONFIRM, GESTURE_START and REJECT need API 30, hence the version check.
            val feedback =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Lowercased, so "Heavy" and "HEAVY" match; unknown styles fall back to
                    // VIRTUAL_KEY.
                    when (style.lowercase()) {
                        "light" -> HapticFeedbackConstants.KEYBOARD_TAP
                        "medium" -> HapticFeedbackConstants.VIRTUAL_KEY
                        "heavy" -> HapticFeedbackConstants.LONG_PRESS
                        "success" -> HapticFeedbackConstants.CONFIRM
                        "warning" -> HapticFeedbackConstants.GESTURE_START
                        "error" -> HapticFeedbackConstants.REJECT
                        "selection" -> HapticFeedbackConstants.CLOCK_TICK
                        else -> HapticFeedbackConstants.VIRTUAL_KEY
                    }
                } else {
                    HapticFeedbackConstants.VIRTUAL_KEY
                }
            target.performHapticFeedback(feedback)
        }
    }

    @JavascriptInterface
    fun loadLocalFile(path: String) {
        host.runWhenReady {
            host.loadLocalFileByName(path)
        }
    }

    @JavascriptInterface
    fun logInteractionToServer(url: String, interactionDataJson: String) {
        host.runWhenReady {
            // POSTed as it came; a URL OkHttp cannot use is dropped.
            runCatching { HttpHelper.post2(Uri.parse(url), interactionDataJson, null) }
                .onFailure { log("EvmetoJsBridge: logInteractionToServer not sent: ${it.message}") }
        }
    }

    /** Returns a new request id (or "" when there is no request or no WebView) and hands the request to the host. */
    @JavascriptInterface
    fun request(request: String?): String {
        // Checked before the counter moves, so a rejected call uses up no id.
        if (request == null || host.webView == null) return ""
        // The atomic increment keeps ids unique across concurrent JavaScript calls.
        val requestId = "r" + host.nextId.incrementAndGet()
        // Posting does not wait, so the id returns to the page before handleRequest runs.
        host.postWhenReady(true) { host.handleRequest(request, requestId) }
        return requestId
    }
}
