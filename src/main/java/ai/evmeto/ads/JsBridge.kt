/*
 * Exposes methods that page JavaScript can call through @JavascriptInterface. WebView runs these
 * calls off the main thread, so every method that acts wraps its work in view.post, which runs it
 * on the view's UI thread. Clicks, opening URLs, haptics and local file loads all go to
 * FeedAdH5View.
 */
package ai.evmeto.ads

import android.os.Build
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface

internal class JsBridge(private val view: FeedAdH5View) {

    @JavascriptInterface
    fun click() {
        // The no-argument form forwards with both values null.
        click(null, null)
    }

    @JavascriptInterface
    fun click(clickEvent: String?, targetUrl: String?) {
        view.post {
            // A null target URL becomes an empty string. Whatever onClicked returns is stored as
            // pendingBaseUrl.
            val clickId = view.onClicked(targetUrl ?: "")
            view.pendingBaseUrl = clickId
        }
    }

    @JavascriptInterface
    fun open(url: String) {
        view.post { view.openExternalUrl(url) }
    }

    @JavascriptInterface
    fun openURL(url: String) {
        // This does the same thing as open().
        view.post { view.openExternalUrl(url) }
    }

    @JavascriptInterface
    fun close() {
        // Intentionally does nothing
    }

    @JavascriptInterface
    fun haptic(style: String) {
        view.post {
            // The REJECT, CONFIRM and GESTURE_START constants exist only from API 30. Older
            // devices get VIRTUAL_KEY for every style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The style is matched case-insensitively, and unknown styles fall back to
                // VIRTUAL_KEY.
                val hapticConstant = when (style.lowercase()) {
                    "heavy" -> HapticFeedbackConstants.LONG_PRESS
                    "error" -> HapticFeedbackConstants.REJECT
                    "success" -> HapticFeedbackConstants.CONFIRM
                    "light" -> HapticFeedbackConstants.KEYBOARD_TAP
                    "medium" -> HapticFeedbackConstants.VIRTUAL_KEY
                    "selection" -> HapticFeedbackConstants.CLOCK_TICK
                    "warning" -> HapticFeedbackConstants.GESTURE_START
                    else -> HapticFeedbackConstants.VIRTUAL_KEY
                }
                view.performHapticFeedback(hapticConstant)
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
        }
    }

    @JavascriptInterface
    fun loadLocalFile(path: String) {
        view.post { view.loadBundleFile(path) }
    }
}
