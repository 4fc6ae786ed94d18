package ai.evmeto.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File

/**
 * The zip (H5) feed ad: a WebView on the bundle's index.html, with [JsBridge] as `evmeto`,
 * [WebViewUrlClient] for its links and [PosterChromeClient], under the same swipe overlay as
 * [AdCardView] (an [AdCardView] whose card and images are hidden, so touches reach the page).
 *
 * [onOpenUrl] reports a click on a URL and returns its click id, if one can be built; [onSwiped]
 * gets the URL and the seconds away when the user comes back from a link opened outside the app.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class FeedAdH5View(
    context: Context,
    private val bundleDir: File,
    onOpenUrl: (String) -> String?,
    private val onSwiped: (String, Int) -> Unit,
) : FrameLayout(context) {

    /** The click reporter, under the name the bridge and the URL client use. */
    val onClicked: (String) -> String? = onOpenUrl

    /** The click id of the reported click, appended to the links opened after it. */
    var pendingBaseUrl: String? = null

    val webView: WebView = WebView(context)

    private val overlay = AdCardView(context, { null }, null)

    init {
        val index = FeedAdZipCache.findIndexHtml(bundleDir) ?: File(bundleDir, "index.html")
        val indexUrl = Uri.fromFile(index).toString()
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
        }
        webView.setBackgroundColor(Color.BLACK)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.addJavascriptInterface(JsBridge(this), "evmeto")
        webView.webViewClient = WebViewUrlClient(this, webView, indexUrl)
        webView.webChromeClient = PosterChromeClient()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        overlay.mainImage.visibility = View.GONE
        overlay.cardLayout.visibility = View.GONE
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.loadUrl(indexUrl)
    }

    /** Opens [url] outside the app, with the click id of the reported click when there is one. */
    fun openLink(url: String) {
        val clickId = pendingBaseUrl
        val target = if (clickId != null) EvmetoRequests.appendClickId(url, clickId) else url
        ExternalBrowserTracker.launch(context, target) { returnedUrl, seconds -> onSwiped(returnedUrl, seconds) }
    }

    /** The bridge's `open`/`openURL`. */
    fun openExternalUrl(url: String) = openLink(url)

    /** The bridge's `loadLocalFile`: loads a file of the bundle; a path leading out of it is refused. */
    fun loadBundleFile(path: String) {
        val file = File(bundleDir, path)
        if (!file.canonicalPath.startsWith(bundleDir.canonicalPath + File.separator) || !file.isFile) return
        webView.loadUrl(Uri.fromFile(file).toString())
    }

    /** Resumes the page (timers, media) while the ad plays, pauses it otherwise. */
    fun setActivePlayback(active: Boolean) {
        if (active) webView.onResume() else webView.onPause()
    }

    fun updateSkipCountdown(secondsLeft: Int) = overlay.updateSkipLabel(secondsLeft)

    fun setSwipeOverlayVisible(visible: Boolean) = overlay.setSwipeOverlayVisible(visible)

    fun destroyWebView() {
        removeView(webView)
        webView.destroy()
    }

    companion object {
        /** Lets the page's videos play inline and start muted autoplay without a tap. */
        private const val VIDEO_FIXES = """(function(){document.querySelectorAll('video').forEach(function(v){
v.setAttribute('playsinline','');v.setAttribute('webkit-playsinline','');
if(v.autoplay){v.muted=true;if(v.paused){var p=v.play();if(p&&p.catch)p.catch(function(){});}}});})();"""

        /**
         * The creatives' message handlers (`window.webkit.messageHandlers.<name>.postMessage`) on
         * the `evmeto` bridge: plain "click"/"close", or objects with an action (open, openURL,
         * click, close, haptic, loadLocalFile); `hapticFeedback` takes a style. Other actions are
         * ignored.
         */
        private const val BRIDGE = """(function(){
var b=function(){return window.evmeto;};
var bridge={postMessage:function(m){var e=b();if(!e)return;
if(typeof m==='string'){if(m==='click')e.click();else if(m==='close')e.close();return;}
if(!m||typeof m!=='object')return;var a=m.action;
if(a==='open'||a==='openURL')e.open(m.url||'');else if(a==='click')e.click();else if(a==='close')e.close();
else if(a==='haptic')e.haptic(m.style||'medium');else if(a==='loadLocalFile')e.loadLocalFile(m.path||'');}};
var haptic={postMessage:function(m){var e=b();if(e)e.haptic((m&&m.style)||'medium');}};
window.webkit=window.webkit||{};var own=window.webkit.messageHandlers||{};own.hapticFeedback=haptic;
window.webkit.messageHandlers=typeof Proxy==='function'?new Proxy(own,{get:function(t,n){return n in t?t[n]:bridge;}}):own;
})();"""

        fun applyVideoFixes(host: FeedAdH5View, wv: WebView) {
            if (host.webView === wv) wv.evaluateJavascript(VIDEO_FIXES, null)
        }

        fun injectBridgeScript(host: FeedAdH5View, wv: WebView) {
            if (host.webView === wv) wv.evaluateJavascript(BRIDGE, null)
        }
    }
}
