/*
 * Shows the title the WebView reports in the browser activity's title view, or blank when none.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoBrowserActivity
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class BrowserChromeClient(val activity: EvmetoBrowserActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        activity.titleView.text = title ?: ""
    }
}
