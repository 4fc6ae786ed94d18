/*
 * Exposes methods that JavaScript in the ad's WebView can call, and forwards them to the owning
 * activity. Each call except nextStage switches to the UI thread with runOnUiThread before it
 * reads or changes activity state, such as lastClickId, isUsingCustomClose and the close button,
 * or calls its handlers.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import android.view.View
import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for ad WebView interaction.
 *
 * All UI-modifying methods dispatch to the main thread.
 */
class WebViewBridge(private val activity: EvmetoWebViewActivity) {

    @JavascriptInterface
    fun click() {
        // Passes null for both the click event and the target URL.
        click(null, null)
    }

    @JavascriptInterface
    fun click(clickEvent: String?, targetUrl: String?) {
        // JavaScript interface calls do not arrive on the main thread, so the activity's fields
        // are read and written only inside this block.
        activity.runOnUiThread {
            val bidId = activity.bidId
            val ad = activity.adObject
            // The payload stays null unless bidId, ad and campaign_id are all present, and in that
            // case lastClickId is overwritten with null.
            val payload = if (bidId != null && ad != null && ad.campaign_id != null) {
                EvmetoRequests.encodeTrackingPayload(bidId, ad.campaign_id)
            } else null

            activity.lastClickId = payload

            // Notify the listener registered for this session
            val listener = EvmetoWebViewActivity.listeners[activity.sessionId]?.get()
            // If no entry exists for this sessionId, or its get() returns null, no listener is
            // notified.
            listener?.onWebViewClicked(activity, payload, clickEvent, targetUrl)
        }
    }

    @JavascriptInterface
    fun nextStage() {
        // Legacy call; ignored.
    }

    @JavascriptInterface
    fun close() {
        activity.runOnUiThread { activity.handleClose() }
    }

    @JavascriptInterface
    fun useCustomClose(hide: Boolean) {
        activity.runOnUiThread {
            activity.isUsingCustomClose = hide
            // Hiding the native close button starts the safeguard timer, and showing it again
            // stops that timer.
            if (hide) {
                activity.closeButton.visibility = View.GONE
                activity.startSafeGuardTimer()
            } else {
                activity.closeButton.visibility = View.VISIBLE
                activity.closeButton.alpha = 1.0f
                activity.stopSafeGuardTimer()
            }
        }
    }

    @JavascriptInterface
    fun open(url: String) {
        // open and openURL both go to the same handler.
        activity.runOnUiThread { activity.handleOpenURL(url) }
    }

    @JavascriptInterface
    fun openURL(url: String) {
        activity.runOnUiThread { activity.handleOpenURL(url) }
    }

    @JavascriptInterface
    fun logInteractionToServer(url: String, interactionDataJson: String) {
        activity.runOnUiThread {
            activity.handleLogMetrics(url, interactionDataJson)
        }
    }

    @JavascriptInterface
    fun haptic(style: String) {
        activity.runOnUiThread {
            activity.handleHaptic(style)
        }
    }

    @JavascriptInterface
    fun loadLocalFile(path: String) {
        activity.runOnUiThread {
            activity.handleLoadLocalFile(path)
        }
    }
}
