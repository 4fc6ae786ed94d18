package ai.evmeto.device

import android.os.Build
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface

/**
 * Object exposed to the creative's JavaScript. Every method hands its work to [host] through
 * `postWhenReady` and returns at once, except [request], which also returns a request id.
 */
class WebBridge(val host: WebViewCreativeRenderer) {

    // --- mraid-style methods ----------

    /** Opens the ad's landing page. */
    @JavascriptInterface fun open() = host.postWhenReady(false) { host.openLanding() }

    /** The url and button id are ignored; same as [open]. */
    @JavascriptInterface fun open(url: String) = open()

    /** The url and button id are ignored; same as [open]. */
    @JavascriptInterface fun open(url: String, btnId: String) = open()

    /** Same as [open]. */
    @JavascriptInterface fun openURL() = open()

    /** The url is ignored; same as [open]. */
    @JavascriptInterface fun openURL(url: String) = open()

    /** The url and button id are ignored; same as [open]. */
    @JavascriptInterface fun openURL(url: String, btnId: String) = open()

    /** Passes the custom-close flag to the ad's callback. */
    @JavascriptInterface fun useCustomClose(value: Boolean) = host.postWhenReady(false) { host.ad?.onCustomClose?.invoke(value) }

    /** Invokes the ad's close callback. */
    @JavascriptInterface fun close() = host.postWhenReady(false) { host.ad?.onClose?.invoke() }

    /** Performs haptic feedback on the container; does nothing without a container. */
    @JavascriptInterface fun haptic(style: String) = host.postWhenReady(false) {
        // The container is read when the posted block runs, not when JavaScript called.
        val target = host.container ?: return@postWhenReady
        // CONFIRM, GESTURE_START and REJECT need API 30, so older devices always get VIRTUAL_KEY
        // whatever the style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Matching ignores case; an unknown style falls back to VIRTUAL_KEY, the same as
            // "medium".
            val feedback = when (style.lowercase()) {
                "light" -> HapticFeedbackConstants.KEYBOARD_TAP
                "medium" -> HapticFeedbackConstants.VIRTUAL_KEY
                "heavy" -> HapticFeedbackConstants.LONG_PRESS
                "success" -> HapticFeedbackConstants.CONFIRM
                "warning" -> HapticFeedbackConstants.GESTURE_START
                "error" -> HapticFeedbackConstants.REJECT
                "selection" -> HapticFeedbackConstants.CLOCK_TICK
                else -> HapticFeedbackConstants.VIRTUAL_KEY
            }
            target.performHapticFeedback(feedback)
        } else {
            target.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    /** See [WebViewCreativeRenderer.loadBundledFile]. */
    @JavascriptInterface fun loadLocalFile(path: String) = host.postWhenReady(false) { host.loadBundledFile(path) }

    /** Accepted but not sent anywhere. */
    @JavascriptInterface fun logInteractionToServer(url: String, interactionDataJson: String) =
        host.postWhenReady(false) { host.ad }

    // --- clicks ------

    @JavascriptInterface
    fun click() = click(null, null)

    /**
     * A missing target or event becomes an empty string in the payload.
     */
    @JavascriptInterface
    fun click(clickedTarget: String?, clickEvent: String?) =
        host.postWhenReady(false) {
            // The click payload is built but not forwarded.
            val json = "{\"clicked_target\":\"" + (clickedTarget ?: "") + "\",\"click_event\":\"" + (clickEvent ?: "") + "\"}"
            host.ad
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
