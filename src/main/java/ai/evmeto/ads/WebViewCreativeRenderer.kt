package ai.evmeto.ads

import android.annotation.SuppressLint
import android.net.Uri
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response

/**
 * Shared WebView creative renderer. Provides the `window.webkit.messageHandlers.*` shim,
 * click dispatch via `adm.clicktrack`, autoplay management, background injection,
 * off-screen prerender with a media freeze, and the viewable signal via the bridge JS.
 */
@SuppressLint("SetJavaScriptEnabled")
internal abstract class WebViewCreativeRenderer : AdCreative {

    // region — Renderer state

    /** The WebView for this creative; null once destroyed. */
    @JvmField var webView: WebView? = null
    /** Active request context; null between destroy and the next `bindRequest`. */
    var context: RenderContext? = null
    /** Container FrameLayout returned by `createView`. */
    var container: FrameLayout? = null
    /** Last URL passed to `WebView.loadUrl`. */
    var currentUrl: String? = null
    /** Context handed to `prerender`, used for error reports. */
    var prerenderContext: RenderContext? = null
    /** Set while a click is being dispatched; cleared on the next main-loop turn. */
    var clickPending = false
    /** Last touch coordinates, passed through to the ad-click callback. */
    var lastTouchX: Int = 0
    var lastTouchY: Int = 0
    /** Progress bar shown while the WebView loads. */
    var progressBar: ProgressBar? = null
    /** Pending delayed show of the progress bar. */
    var showProgressRunnable: Runnable? = null

    /** Whether the container / WebView background is transparent instead of black. */
    var transparentBackground = false
    /** Token for the latest visual-state callback. */
    var visualStateToken: Long = 0
    /** Viewable flag, exposed to the page through the bridge JS. */
    var viewable: Boolean = false
    /** Handle of the installed document-start script, when supported. */
    var documentStartHandler: ScriptHandler? = null
    /** Whether this WebView supports DOCUMENT_START_SCRIPT; probed lazily. */
    val documentStartSupported: Boolean by lazy {
        // Any throwable from the probe counts as unsupported, which disables document-start
        // installs.
        try {
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        } catch (e: Throwable) {
            log("WebViewCreativeRenderer: DOCUMENT_START_SCRIPT probe failed: ${e.message}")
            false
        }
    }

    /** True while the off-screen prerender load is in flight. */
    var prerendering: Boolean = false
    /** Callback to fire when prerender completes — set by prerender(), cleared on completion/destroy. */
    var onPrerenderReady: (() -> Unit)? = null
    /** Watchdog that ends a prerender after 4000ms. */
    var prerenderTimeout: Runnable? = null
    /**
     * One Handler on the main looper carries all posted and delayed work, so destroy can cancel it
     * in one call.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** True when the prerender completed with only a media freeze. */
    var mediaOnlyFreeze: Boolean = false
    /** True after this renderer called `WebView.onPause()` for a prerender freeze. */
    var paused: Boolean = false
    /** Whether the current page has finished loading; cleared whenever a new load starts. */
    var loadFinished: Boolean = false
    /**
     * True while a prerendered display that became viewable is holding the viewable signal
     * until its page finishes loading (or [viewableBackstop] fires). See [notifyViewable].
     */
    var backstopPending: Boolean = false
    /** Backstop for [backstopPending], so a load that never finishes cannot hold the signal forever. */
    var viewableBackstop: Runnable? = null
    /** The size the page was prerendered at, compared with the mounted size on reveal. */
    var prerenderWidth: Int = 0
    var prerenderHeight: Int = 0
    /** Current lifecycle state. */
    var state: RenderState = RenderState.INITIAL
    /** True when pause() paused media of an active creative that show() should resume. */
    var pausedByVisibility: Boolean = false

    // endregion

    // region — Abstract hooks for subclasses

    /** Whether this renderer can prerender off-screen. */
    abstract val supportsPrerender: Boolean

    /** Renderers that need the viewport fallback; off by default. */
    open fun requiresViewportFallback(): Boolean = false

    /** Build the load URL from the request context (returns null on failure). */
    abstract fun buildLoadUrl(ctx: RenderContext): String?

    /** Resolve the cache directory for local-file loads (subclasses with caching override). */
    open fun resolveCacheDirectory(ctx: RenderContext): File? = null

    /**
     * Optional preparation before the creative loads; the default calls [onReady] right away.
     */
    open fun prepareCreative(ctx: RenderContext, onReady: () -> Unit, onFailed: () -> Unit) {
        onReady()
    }

    // endregion

    // region — WebView view + lifecycle

    override fun createView(context: Context): FrameLayout {
        // Return the existing container if already created.
        container?.let { return it }
        val wrapper = FrameLayout(context)
        wrapper.setBackgroundColor(if (transparentBackground) Color.TRANSPARENT else Color.BLACK)

        // Constructing a WebView throws when the system WebView is missing or disabled.
        // The ad view still mounts then; it simply renders no creative HTML (`webView`
        // stays null and every WebView call below is null-safe).
        val wv: WebView? = try {
            WebView(context)
        } catch (e: Throwable) {
            log("WebViewCreativeRenderer: WebView unavailable (${e.javaClass.simpleName}): ${e.message}")
            null
        }
        if (wv != null) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.useWideViewPort = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.textZoom = 100
        // Media may start without a user gesture; off-screen playback is held back by the autoplay
        // guard and the freeze scripts.
        wv.settings.mediaPlaybackRequiresUserGesture = false
        // Local-file access for creatives routed through loadLocalFile().
        wv.settings.allowFileAccess = true
        wv.settings.allowContentAccess = true
        wv.setBackgroundColor(if (transparentBackground) Color.TRANSPARENT else Color.BLACK)
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false

        wv.webViewClient = CreativeWebViewClient(this, wv)
        wv.webChromeClient = VideoPosterChromeClient()
        // The shim scripts call into this object as window.evmeto.
        wv.addJavascriptInterface(EvmetoJsBridge(this), "evmeto")
        // Returning false leaves the event to the WebView, so taps still reach the page; the
        // listener only records where the finger went down.
        wv.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                lastTouchX = event.rawX.toInt(); lastTouchY = event.rawY.toInt()
            }
            false // do not consume
        }
        }

        webView = wv
        wv?.let { wrapper.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
        val pb = ProgressBar(context)
        pb.isIndeterminate = true
        pb.visibility = View.GONE
        val pbLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).also { it.gravity = android.view.Gravity.CENTER }
        // Added after the WebView so it draws on top of it.
        wrapper.addView(pb, pbLp)
        progressBar = pb
        // The container is cached only when a WebView was created. A later createView call then
        // builds a fresh wrapper and tries the WebView constructor again.
        if (wv != null) container = wrapper
        return wrapper
    }

    /** Switches the container and WebView to a transparent background. */
    override fun useTransparentBackground() {
        transparentBackground = true
        val color = Color.TRANSPARENT
        container?.setBackgroundColor(color)
        val wv = webView ?: return
        wv.setBackgroundColor(color)
        // While natively paused, the page background is not re-applied here; resumeFromPrerender
        // does that after onResume.
        if (!paused) applyBackgroundColor(wv)
    }

    // endregion

    // region — AdCreative contract

    /**
     * Captures the request context for the imminent `whenReady` / `show`.
     * Does not touch the WebView.
     */
    override fun bindRequest(ctx: RenderContext) {
        context = ctx
    }

    /**
     * Waits until the WebView has drawn its current state before invoking [onReady].
     * Falls through immediately when the WebView is missing, detached, or the
     * visual-state callback cannot be posted.
     */
    override fun whenReady(onReady: () -> Unit) {
        val wv = webView
        if (wv == null || !wv.isAttachedToWindow) { onReady(); return }
        try {
            // Tokens start at 1 and rise with each call; the callback compares its token against
            // the latest one.
            val token = ++visualStateToken
            wv.postVisualStateCallback(token, object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    // Only the callback for the latest token runs onReady, and only while the same
                    // WebView is current. An earlier whenReady replaced by a later call never runs
                    // its onReady, and a callback arriving after destroy is dropped.
                    if (requestId == visualStateToken && webView === wv) {
                        onReady()
                    }
                }
            })
        } catch (e: Exception) {
            log("WebViewCreativeRenderer: postVisualStateCallback failed: ${e.message}")
            onReady()
        }
    }

    /**
     * Call after the view is attached. Marks the creative viewable and activates it,
     * or replays the media that pause() stopped.
     */
    override fun show() {
        if (!viewable) {
            viewable = true
            // Reinstalled so documents loaded from now on start with the new viewable value.
            webView?.let { installDocumentStartScript(it) }
            notifyViewable()
        }

        // Resume media that pause() paused while the creative stayed ACTIVE.
        val wasPausedByVisibility = pausedByVisibility
        pausedByVisibility = false
        // Resume applies only while the state is still ACTIVE. Otherwise, for example after a
        // click set PAUSED_BY_BROWSER, execution falls through to onActiveChanged(true).
        if (wasPausedByVisibility && state == RenderState.ACTIVE) {
            webView?.let { wv ->
                try {
                    wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video[data-evmeto-autopause="1"],audio[data-evmeto-autopause="1"]').forEach(function(m){
                  try { m.removeAttribute('data-evmeto-autopause'); var p = m.play(); if (p && p.catch) p.catch(function(){}); } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
                } catch (_: Exception) {}
            }
            return
        }
        onActiveChanged(true)
    }

    /**
     * Marks the creative not viewable and pauses the media of an active creative,
     * remembering to resume it on the next show().
     */
    override fun pause() {
        if (viewable) {
            viewable = false
            webView?.let { installDocumentStartScript(it) }
            notifyViewable()
        }
        if (state == RenderState.ACTIVE) {
            webView?.let { wv ->
                try {
                    wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    // Tag only what is actually playing now, so a later resume replays exactly these
                    // (not media the creative itself paused). Clear the tag on already-paused media.
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }
                    else { m.removeAttribute('data-evmeto-autopause'); }
                  } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
                } catch (_: Exception) {}
            }
            // This is set even without a WebView, so the next show() takes the resume path and
            // does not call onActiveChanged.
            pausedByVisibility = true
        }
    }

    /**
     * Updates the viewable flag and activates or pauses the creative accordingly.
     */
    override fun setMuted(viewable: Boolean) {
        if (this.viewable != viewable) {
            this.viewable = viewable
            webView?.let { installDocumentStartScript(it) }
            notifyViewable()
        }
        // Activation follows the new value even when it did not change; onActiveChanged(true) on
        // an ACTIVE creative does nothing.
        if (viewable) {
            onActiveChanged(true)
        } else {
            onActiveChanged(false)
        }
    }

    /**
     * The live-state transition. Activating loads the creative from INITIAL, resumes a
     * prerendered one, or replays media paused by a swipe; deactivating an ACTIVE
     * creative pauses its media.
     */
    fun onActiveChanged(isActive: Boolean) {
        if (isActive) {
            when (state) {
                RenderState.INITIAL -> {
                    // State is set to ACTIVE before preparing, so a failed prepare can tell it is
                    // still the pending activation and drop back to INITIAL for a retry.
                    state = RenderState.ACTIVE
                    activateCreative()
                }
                RenderState.PRERENDERED -> {
                    // resumeFromPrerender runs while state is still PRERENDERED, so its
                    // notifyViewable can take the load-hold path. Setting ACTIVE afterwards also
                    // makes any freeze finish still queued in freezeMedia skip onPause.
                    resumeFromPrerender()
                    state = RenderState.ACTIVE
                }
                // Already live — nothing to do.
                RenderState.ACTIVE -> {}
                RenderState.PAUSED_BY_SWIPE -> {
                    webView?.let { wv ->
                        try {
                            wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video[data-evmeto-autopause="1"],audio[data-evmeto-autopause="1"]').forEach(function(m){
                  try { m.removeAttribute('data-evmeto-autopause'); var p = m.play(); if (p && p.catch) p.catch(function(){}); } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
                        } catch (_: Exception) {}
                    }
                    state = RenderState.ACTIVE
                }
                // Only the state changes here; no media is replayed.
                RenderState.PAUSED_BY_BROWSER -> state = RenderState.ACTIVE
            }
        } else if (state == RenderState.ACTIVE) {
            // Stop <video>/<audio> without tearing down the DOM.
            webView?.let { wv ->
                try {
                    wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    // Tag only what is actually playing now, so a later resume replays exactly these
                    // (not media the creative itself paused). Clear the tag on already-paused media.
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }
                    else { m.removeAttribute('data-evmeto-autopause'); }
                  } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
                } catch (_: Exception) {}
            }
            state = RenderState.PAUSED_BY_SWIPE
        }
    }

    /**
     * Runs prepareCreative and then loads on the main thread. Returns without preparing when no
     * request context is bound.
     */
    fun activateCreative() {
        val initialCtx = context ?: return
        prepareCreative(
            ctx = initialCtx,
            onReady = {
                // prepareCreative may call back on another thread — WebView API calls must
                // run on the main thread. If already on main, run synchronously.
                if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) loadCreative(initialCtx)
                else mainHandler.post { loadCreative(initialCtx) }
            },
            onFailed = {
                // All WebView API calls must run on the main thread.
                if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                    log("WebViewCreativeRenderer: creative prepare failed — will retry on next activation")
                    hideProgressBarNow()
                    // The reset happens only when the state is still ACTIVE; a creative
                    // deactivated in the meantime keeps its state.
                    if (state == RenderState.ACTIVE) state = RenderState.INITIAL
                } else mainHandler.post {
                    log("WebViewCreativeRenderer: creative prepare failed — will retry on next activation")
                    hideProgressBarNow()
                    if (state == RenderState.ACTIVE) state = RenderState.INITIAL
                }
            },
        )
    }

    /**
     * Builds the URL and loads it. A null URL is handled like a failed prepare: the progress bar
     * is hidden and an ACTIVE creative returns to INITIAL.
     */
    fun loadCreative(ctx: RenderContext) {
        val wv = webView ?: return

        // Build the final URL — subclasses provide the routing.
        val url = buildLoadUrl(ctx)
        if (url != null) {
            // A new page starts with no click debounce in effect.
            clickPending = false
            pendingRequests = 0
            try {
                // Cancel any in-flight load before starting the new one.
                wv.stopLoading()
                currentUrl = url
                loadFinished = false
                scheduleProgressBar()
                // Installed before loadUrl so the new document already has the bridge at document
                // start.
                installDocumentStartScript(wv)
                wv.loadUrl(url)
            } catch (e: Exception) {
                log("WebViewCreativeRenderer: load failed: ${e.message}")
            }
        } else {
            log("WebViewCreativeRenderer: creative prepare failed — will retry on next activation")
            hideProgressBarNow()
            if (state == RenderState.ACTIVE) state = RenderState.INITIAL
        }
    }

    /**
     * Posts [action] to the main thread unless a prerender is in flight or the WebView is
     * gone; the action is skipped if the WebView was destroyed before it ran.
     */
    fun mountWhenAttached(action: () -> Unit) {
        // Actions are dropped, not queued, while prerendering or once the WebView is gone.
        if (prerendering || webView == null) return
        mainHandler.post {
            // The WebView may have been destroyed between posting and running.
            if (webView == null) return@post
            action()
        }
    }

    /**
     * Loads a locally-cached creative by filename from the cache directory,
     * refusing paths that leave that directory.
     */
    fun loadLocalFileByName(fileName: String) {
        val wv = webView ?: return
        val ctx = context ?: return
        val cacheDir = resolveCacheDirectory(ctx) ?: return
        val file = File(cacheDir, fileName)
        try {
            // The separator is appended so a sibling directory sharing the prefix is rejected too.
            // With cacheDir /data/c, "../c2/a.html" resolves to /data/c2/a.html, which starts with
            // "/data/c" but not with "/data/c/". A name that resolves to cacheDir itself is
            // rejected as well.
            if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                log("WebViewCreativeRenderer: blocked path traversal to $fileName")
                return
            }
        } catch (e: Exception) {
            log("WebViewCreativeRenderer: path check failed: ${e.message}")
            return
        }
        if (!file.exists()) {
            log("WebViewCreativeRenderer: local file not found: $fileName")
            return
        }
        // Posted to the WebView's queue so the load runs on the UI thread.
        wv.post {
            scheduleProgressBar()
            loadFinished = false
            wv.loadUrl("file://${file.absolutePath}")
        }
    }

    /**
     * Handles `evmeto.open()`: pauses the media and reports a CTA click with
     * `adm.clicktrack`. Ignored while prerendering or without a click-track URL.
     */
    fun handleEvmetoOpen() {
        // Opens from the page are ignored while the creative is still off-screen.
        if (prerendering) return
        val ctaUrl = context?.ctaUrl ?: run {
            log("WebViewCreativeRenderer: evmeto.open() ignored — adm.clicktrack is missing")
            return
        }
        if (ctaUrl.isBlank()) {
            log("WebViewCreativeRenderer: evmeto.open() ignored — adm.clicktrack is missing")
            return
        }
        // Only one open per main-loop turn reaches onClick; the post below clears the flag.
        if (clickPending) return
        clickPending = true
        // Debounce: accept the next click from the next main-loop turn on.
        mainHandler.post { clickPending = false }
        // Pause media on the clicked path.
        webView?.let { wv ->
            try {
                wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    // Tag only what is actually playing now, so a later resume replays exactly these
                    // (not media the creative itself paused). Clear the tag on already-paused media.
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }
                    else { m.removeAttribute('data-evmeto-autopause'); }
                  } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
            } catch (_: Exception) {}
        }
        // With PAUSED_BY_BROWSER, the next activation only switches the state back to ACTIVE.
        state = RenderState.PAUSED_BY_BROWSER
        // The position is the last ACTION_DOWN in screen coordinates, or 0,0 before any touch.
        context?.onClick?.invoke("cta", ctaUrl, lastTouchX, lastTouchY)
    }

    // endregion

    // region — Freeze / restore

    /**
     * Freeze a prerendered WebView so it can't play while off-screen. The media-only
     * path pauses and rewinds media; the full path also rewinds animations and then
     * calls `onPause()` on the WebView.
     */
    fun freezeMedia(fullFreeze: Boolean) {
        val wv = webView ?: return
        // A media-only freeze leaves the WebView running, and paused stays false.
        if (!fullFreeze) { pauseMedia(); return }

        // Skipped when already paused, so a second full freeze does nothing.
        if (!paused) {
            val finish = {
                if (webView === wv && !paused && state == RenderState.PRERENDERED) {
                    try { wv.onPause(); paused = true } catch (e: Exception) { log("WebViewCreativeRenderer: onPause failed: ${e.message}") }
                }
            }
            try {
                // onPause is called only from the script's result callback, so the pause, tag and
                // rewind steps have already run in the page before the WebView is paused.
                wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    // Tag only what is actually playing now, so a later resume replays exactly these
                    // (not media the creative itself paused). Clear the tag on already-paused media.
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }
                    else { m.removeAttribute('data-evmeto-autopause'); }
                  } catch(e){}
                });
              } catch(e){}
            })();
        """ + """
            (function(){
              try {
                var sel = '[data-evmeto-prerender-play],[data-evmeto-prerender-autoplay],[data-evmeto-autopause]';
                document.querySelectorAll(sel).forEach(function(m){
                  try { if (m.currentTime > 0) { m.currentTime = 0; } } catch(e){}
                });
                if (document.getAnimations) {
                  document.getAnimations().forEach(function(a){
                    try { a.currentTime = 0; } catch(e){}
                  });
                }
              } catch(e){}
            })();
            """.trimIndent()) { finish() }
            } catch (e: Exception) { log("WebViewCreativeRenderer: freeze inject failed: ${e.message}"); finish() }
        }
    }

    /**
     * Media-only freeze: pauses and rewinds media and animations without pausing the WebView.
     */
    fun pauseMedia() {
        val wv = webView ?: return
        try {
            wv.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    // Tag only what is actually playing now, so a later resume replays exactly these
                    // (not media the creative itself paused). Clear the tag on already-paused media.
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }
                    else { m.removeAttribute('data-evmeto-autopause'); }
                  } catch(e){}
                });
              } catch(e){}
            })();
        """ + """
            (function(){
              try {
                var sel = '[data-evmeto-prerender-play],[data-evmeto-prerender-autoplay],[data-evmeto-autopause]';
                document.querySelectorAll(sel).forEach(function(m){
                  try { if (m.currentTime > 0) { m.currentTime = 0; } } catch(e){}
                });
                if (document.getAnimations) {
                  document.getAnimations().forEach(function(a){
                    try { a.currentTime = 0; } catch(e){}
                  });
                }
              } catch(e){}
            })();
            """.trimIndent(), null)
        } catch (_: Exception) {}
    }

    /**
     * Brings a prerendered creative live: resumes a natively paused WebView, re-applies
     * the background, replays paused media, releases the autoplay guard and sends the
     * viewable signal.
     */
    fun resumeFromPrerender() {
        val wv = webView ?: return
        // This only logs; a size mismatch does not block the reveal.
        checkViewportSize(wv)
        // Resume the natively paused WebView before any JS work so timers restart,
        // then re-apply the background.
        if (paused) {
            paused = false
            try { wv.onResume() } catch (e: Exception) { log("WebViewCreativeRenderer: onResume failed: ${e.message}") }
            val bg = if (transparentBackground) Color.TRANSPARENT else Color.BLACK
            container?.setBackgroundColor(bg)
            try { wv.setBackgroundColor(bg); applyBackgroundColor(wv); wv.invalidate() } catch (e: Exception) { log("WebViewCreativeRenderer: backdrop re-apply failed: ${e.message}") }
        }
        // Cleared so clicks and mount actions are accepted again from here on.
        prerendering = false
        mediaOnlyFreeze = false
        webView?.let { current ->
            try {
                current.evaluateJavascript("""
            (function(){
              try {
                document.querySelectorAll('video[data-evmeto-autopause="1"],audio[data-evmeto-autopause="1"]').forEach(function(m){
                  try { m.removeAttribute('data-evmeto-autopause'); var p = m.play(); if (p && p.catch) p.catch(function(){}); } catch(e){}
                });
              } catch(e){}
            })();
        """, null)
            } catch (_: Exception) {}
        }
        // Remove the prerender autoplay guard and start the media it held back.
        try {
            // Releasing the guard disconnects the observer, restores autoplay on elements it
            // cleared and plays everything it held back.
            wv.evaluateJavascript("""
            (function(){
              try {
                if (window.__evmetoAutoplayGuard) {
                  try { window.__evmetoAutoplayGuard.disconnect(); } catch(e){}
                  window.__evmetoAutoplayGuard = null;
                }
                document.querySelectorAll('[data-evmeto-prerender-autoplay],[data-evmeto-prerender-play]').forEach(function(m){
                  try {
                    if (m.hasAttribute('data-evmeto-prerender-autoplay')) {
                      m.autoplay = true;
                      m.removeAttribute('data-evmeto-prerender-autoplay');
                    }
                    m.removeAttribute('data-evmeto-prerender-play');
                    var p = m.play(); if (p && p.catch) p.catch(function(){});
                  } catch(e){}
                });
              } catch(e){}
            })();
            """.trimIndent(), null)
        } catch (_: Exception) {}
        // State is still PRERENDERED here because the caller sets ACTIVE afterwards. If the page
        // has not finished loading, the signal is held until onPageFinished or the backstop.
        notifyViewable()
    }

    fun checkViewportSize(wv: WebView) {
        // Skips when no prerender size was recorded or when the WebView is not laid out yet, with
        // a width or height of 0.
        if (prerenderWidth <= 0 || wv.width <= 0 || wv.height <= 0) return
        if (wv.width == prerenderWidth && wv.height == prerenderHeight) return
        log("WebViewCreativeRenderer: prerendered at ${prerenderWidth}×${prerenderHeight} but mounted at ${wv.width}×${wv.height} — the page will reflow on reveal (visible resize). Pass the real container via EvmetoAdLoader.load(prerenderHost = …).")
    }

    // endregion

    // region — Prerender

    /**
     * Pre-loads the WebView off-screen so that a later display can show it instantly.
     *
     * 1. Obtain the container via createView(context).
     * 2. Measure it at [width]×[height] (or the display size when unknown).
     * 3. Keep [onDone] until the load completes, fails or times out.
     * 4. Load the creative with viewable=false.
     *
     * A [Handler.postDelayed] watchdog ends the prerender after 4000ms.
     */
    fun prerender(context: Context, ctx: RenderContext, width: Int, height: Int, onDone: () -> Unit) {
        if (!supportsPrerender) {
            onDone(); return
        }

        val host = createView(context) // lazily creates WebView + container
        // Without a WebView, for example when the system WebView is unavailable, onDone fires at
        // once and nothing is prerendered.
        val wv = webView ?: return onDone()

        val url = buildLoadUrl(ctx)
        // An empty URL is treated like a failed build.
        if (url.isNullOrEmpty()) {
            log("WebViewCreativeRenderer: prerender skipped — no load URL")
            onDone()
            return
        }

        // Measure at the slot size so viewport units resolve before load.
        val (resolvedWidth, resolvedHeight) = resolveViewport(context, width, height)
        prerenderWidth = resolvedWidth
        prerenderHeight = resolvedHeight
        try {
            host.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(resolvedWidth, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(resolvedHeight, android.view.View.MeasureSpec.EXACTLY),
            )
            // Layout after measure gives the off-screen WebView a real size; without it the width
            // and height stay 0.
            host.layout(0, 0, resolvedWidth, resolvedHeight)
        } catch (e: Exception) {
            log("WebViewCreativeRenderer: prerender layout failed: ${e.message}")
        }

        // Enter the prerendering state and arm the off-screen watchdog.
        prerendering = true
        onPrerenderReady = onDone
        prerenderContext = ctx
        val r = Runnable {
            log("WebViewCreativeRenderer: prerender timed out after 4000ms")
            // this.context may still be null when prerender runs before bindRequest; the
            // prerender's own context supplies the tracking id then.
            val activeContext = this.context ?: prerenderContext
            ErrorReporter.report(
                code = "timeout",
                stage = "load",
                msg = "prerender timed out after 4000ms",
                bid = activeContext?.tracking?.bidId,
                url = url,
            )
            finishPrerender(success = false)
        }
        prerenderTimeout = r
        mainHandler.postDelayed(r, 4000L)

        scheduleProgressBar()

        // Load the creative off-screen, not viewable.
        clickPending = false
        pendingRequests = 0
        currentUrl = url
        loadFinished = false
        // Set before installing the document-start script so the prerendered page starts with
        // __evmetoViewable=false.
        viewable = false
        installDocumentStartScript(wv)
        try {
            wv.loadUrl(url)
        } catch (e: Exception) {
            log("WebViewCreativeRenderer: prerender load failed: ${e.message}")
            // A throwing loadUrl completes the prerender at once, with no freeze and no state
            // change. The watchdog is cancelled so it cannot report a timeout later.
            onPrerenderReady?.let { cb ->
                onPrerenderReady = null
                prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
                prerenderTimeout = null
                prerendering = false
                cb()
            }
        }
    }

    /** The requested size, or the display size when either dimension is unknown. */
    fun resolveViewport(context: Context, width: Int, height: Int): Pair<Int, Int> {
        // Both dimensions must be positive; a request of 320×0, for example, falls back to the
        // full display size.
        if (width > 0 && height > 0) {
            return width to height
        }
        val metrics = context.resources.displayMetrics
        log("WebViewCreativeRenderer: prerender viewport unknown (${width}×${height}) — falling back to the display (${metrics.widthPixels}×${metrics.heightPixels})")
        return metrics.widthPixels to metrics.heightPixels
    }

    // endregion

    // region — Prerender completion

    // Completes a pending prerender once: freezes the page and fires the ready callback.
    fun finishPrerender(success: Boolean) {
        // Clearing onPrerenderReady first makes completion once-only. The watchdog and a finished
        // load can both arrive, and the second caller returns here.
        val callback = onPrerenderReady ?: return
        onPrerenderReady = null
        prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
        prerenderTimeout = null

        // A completed load takes the full freeze; the timeout path only freezes media.
        mediaOnlyFreeze = !success
        state = RenderState.PRERENDERED
        freezeMedia(success)
        log("WebViewCreativeRenderer: prerender ready (fullFreeze=$success)")
        callback.invoke()
    }

    /**
     * Reports a main-frame load failure. A failure during or right after prerender resets
     * the renderer so the creative loads again on display, and completes the prerender.
     */
    fun handleMainFrameLoadError(reason: String, category: String, statusCode: Int?) {
        val activeContext = context ?: prerenderContext
        ErrorReporter.report(
            code = category,
            stage = "load",
            msg = "main frame load failed ($reason)",
            bid = activeContext?.tracking?.bidId,
            http = statusCode,
            url = currentUrl ?: (context ?: prerenderContext)?.remoteUrl,
        )
        // This covers a failure while the prerender callback is still pending and one arriving
        // after the page was marked PRERENDERED. A failure in a live display is only reported.
        if (onPrerenderReady != null || state == RenderState.PRERENDERED) {
            log("WebViewCreativeRenderer: prerender load failed ($reason) — will load again on display")
            // Going back to INITIAL makes the next onActiveChanged(true) go through
            // activateCreative and load the page again, instead of resuming a failed one.
            state = RenderState.INITIAL
            prerendering = false
            mediaOnlyFreeze = false
            currentUrl = null
            // Resume a paused WebView so the next display-path load isn't held by it.
            if (paused) {
                paused = false
                try { webView?.onResume() } catch (e: Exception) { log("WebViewCreativeRenderer: onResume after failed prerender: ${e.message}") }
            }
            // The pending onDone fires without a freeze; the state stays INITIAL.
            onPrerenderReady?.let { callback ->
                onPrerenderReady = null
                prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
                prerenderTimeout = null
                prerendering = false
                callback()
            }
        }
    }

    // endregion

    // region — Progress indicator (show after 400ms, hide with 0.2s fade)

    fun scheduleProgressBar() {
        val pb = progressBar ?: return
        // A visible indicator is left as is. Otherwise any pending show is replaced, which
        // restarts the 400ms delay.
        if (pb.visibility == View.VISIBLE) return
        // Show after a 400ms delay so fast loads never flash the indicator.
        showProgressRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            progressBar?.let {
                it.animate().cancel()
                it.alpha = 1f
                it.visibility = View.VISIBLE
            }
        }
        showProgressRunnable = runnable
        mainHandler.postDelayed(runnable, 400L)
    }

    /**
     * Cancels a pending show and fades a visible indicator out over 200ms.
     */
    fun hideProgressBarNow() {
        val pb = progressBar ?: return
        showProgressRunnable?.let { mainHandler.removeCallbacks(it) }
        showProgressRunnable = null
        // A bar that is not visible has no fade to run; cancelling the pending show above is
        // enough.
        if (pb.visibility != View.VISIBLE) return
        pb.animate().cancel()
        // A detached bar is hidden at once instead of fading.
        if (!pb.isAttachedToWindow) { pb.visibility = View.GONE; return }
        pb.animate().alpha(0f).setDuration(200).withEndAction {
            pb.visibility = View.GONE
            // Alpha is restored so the next show starts fully opaque.
            pb.alpha = 1f
        }.start()
    }

    // endregion

    // region — CSS / JS injection

    fun applyBackgroundColor(wv: WebView) {
        val color = if (transparentBackground) "transparent" else "#000"
        try { wv.evaluateJavascript(BridgeScripts.backgroundScript(color), null) } catch (_: Exception) {}
    }

    /** Evaluates the bridge script in the current page. */
    fun injectBridgeScript(wv: WebView) {
        try { wv.evaluateJavascript(buildBridgeScript(), null) } catch (_: Exception) {}
    }

    /**
     * Holds back autoplaying and playing media during prerender and watches for media
     * added later; resumeFromPrerender() releases it.
     */
    fun installAutoplayGuard(wv: WebView) {
        try {
            wv.evaluateJavascript("""
            (function(){
              try {
                if (!document.documentElement) return;
                var hold = function(m){
                  try {
                    if (m.autoplay) { m.autoplay = false; m.setAttribute('data-evmeto-prerender-autoplay','1'); }
                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-prerender-play','1'); }
                    // Rewind on the spot as well as at freeze time: this runs the moment the element
                    // is seen, so it claws back whatever the element managed to play before the guard
                    // could reach it. May throw while metadata is still loading — freeze retries.
                    if (m.currentTime > 0) { m.currentTime = 0; }
                  } catch(e){}
                };
                document.querySelectorAll('video,audio').forEach(hold);
                if (!window.__evmetoAutoplayGuard) {
                  try {
                    var mo = new MutationObserver(function(muts){
                      muts.forEach(function(mu){
                        mu.addedNodes && mu.addedNodes.forEach(function(n){
                          if (!n) return;
                          if (n.tagName === 'VIDEO' || n.tagName === 'AUDIO') hold(n);
                          if (n.querySelectorAll) n.querySelectorAll('video,audio').forEach(hold);
                        });
                      });
                    });
                    mo.observe(document.documentElement, { childList: true, subtree: true });
                    window.__evmetoAutoplayGuard = mo;
                  } catch(e){}
                }
              } catch(e){}
            })();
            """.trimIndent(), null)
        } catch (_: Exception) {}
    }

    /**
     * Replaces the document-start bridge script with one built from the current viewable value.
     * Does nothing without DOCUMENT_START_SCRIPT support.
     */
    fun installDocumentStartScript(wv: WebView) {
        if (!documentStartSupported) return

        // Removing the previous handle keeps a single copy of the bridge installed instead of
        // adding another script on every reinstall.
        documentStartHandler?.let { existing ->
            try { existing.remove() } catch (_: Exception) {}
        }
        documentStartHandler = try {
            // "*" matches every origin, so the bridge is installed for any page this WebView
            // loads.
            WebViewCompat.addDocumentStartJavaScript(wv, buildBridgeScript(), setOf("*"))
        } catch (e: Exception) {
            log("WebViewCreativeRenderer: addDocumentStartJavaScript failed: ${e.message}")
            null
        }
    }

    // endregion

    // region — Bridge JS builder

    fun buildBridgeScript(): String {
        // The viewable value is baked into the script text as a literal. The document-start script
        // must therefore be reinstalled whenever viewable changes, which is why each viewable
        // change calls installDocumentStartScript.
        // The bid id as a JSON string literal; U+2028/U+2029 are legal in JSON but end a
        // JavaScript string literal.
        val quotedAdId = (context ?: prerenderContext)?.tracking?.bidId?.takeIf { it.isNotEmpty() }?.let {
            JsonPrimitive(it).toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        }
        return "window.__evmetoBridgeVersion=2;window.__evmetoViewable=$viewable;" +
            BridgeScripts.adIdScript(quotedAdId) + "\n" +
            """
(function() {
  if (!window.webkit) window.webkit = {};
  if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};
  window.webkit.messageHandlers.evmeto = {
    postMessage: function(msg) {
      if (typeof msg === 'string') {
        if (msg === 'click') { window.evmeto && window.evmeto.click(); return; }
        if (msg === 'close') { window.evmeto && window.evmeto.close(); return; }
        return;
      }
      if (typeof msg === 'object' && msg && msg.action) {
        var a = msg.action;
        if (a === 'open' || a === 'openURL') {
          // msg.url is ignored on purpose — the SDK opens adm.clicktrack.
          window.evmeto && window.evmeto.open();
        } else if (a === 'click') {
          window.evmeto && window.evmeto.click();
        } else if (a === 'loadLocalFile') {
          window.evmeto && window.evmeto.loadLocalFile(msg.path || '');
        } else if (a === 'haptic') {
          window.evmeto && window.evmeto.haptic(msg.style || 'medium');
        } else if (a === 'logInteractionToServer') {
          window.evmeto && window.evmeto.logInteractionToServer(
            msg.url || '', JSON.stringify(msg.interactionData || {})
          );
        } else if (a === 'close') {
          // Reachable only through this shim: `close` and `useCustomClose` exist on the
          // injected object but had no postMessage route, so a creative written against
          // the iOS message-handler shape could not close itself on Android at all.
          window.evmeto && window.evmeto.close();
        } else if (a === 'useCustomClose') {
          window.evmeto && window.evmeto.useCustomClose(!!msg.useCustomClose);
        }
      }
    }
  };
  window.webkit.messageHandlers.hapticFeedback = {
    postMessage: function(msg) {
      var style = (msg && msg.style) ? msg.style : 'medium';
      window.evmeto && window.evmeto.haptic(style);
    }
  };
  // Legacy alias — older creatives hard-code `zarli`; same object reference.
  window.webkit.messageHandlers.zarli = window.webkit.messageHandlers.evmeto;
})();
""".trimIndent() + "\n" + REQUEST_SHIM_SCRIPT
    }

    // endregion

    // region — Viewable signal

    fun notifyViewable() {
        // Sends the current viewable value to the page, unless the WebView is natively paused or a
        // prerendered page is still loading.
        val wv = webView ?: return
        // While natively paused, hold the bridge-JS signal until resumeFromPrerender() calls onResume().
        if (paused) return

        // A prerendered display that became viewable before its page finished loading holds
        // the signal until the page finishes, bounded by a 2000ms backstop.
        if (viewable && !loadFinished && state == RenderState.PRERENDERED) {
            // Repeated calls while holding do not reschedule, so the 2000ms bound counts from the
            // first hold.
            if (backstopPending) return // still waiting for onPageFinished
            backstopPending = true
            scheduleViewableBackstop()
            log("WebViewCreativeRenderer: page still loading — holding the viewable signal until onPageFinished (backstop 2000ms)")
            return
        }

        // Sending the signal ends any hold. The backstop is cancelled so it cannot send a second
        // signal later.
        viewableBackstop?.let { mainHandler.removeCallbacks(it) }
        viewableBackstop = null
        backstopPending = false

        try {
            wv.evaluateJavascript(BridgeScripts.viewableScript(viewable), null)
        } catch (_: Exception) {}
    }

    /**
     * Starts or restarts the 2000ms timer that releases a held viewable signal.
     */
    fun scheduleViewableBackstop() {
        viewableBackstop?.let { mainHandler.removeCallbacks(it) }
        viewableBackstop = null
        val runnable = Runnable {
            viewableBackstop = null
            if (backstopPending) {
                log("WebViewCreativeRenderer: page did not finish within 2000ms of being shown — releasing the viewable signal anyway")
                backstopPending = false
                val wv = webView
                // The runnable reads viewable when it fires, not when it was scheduled. It sends
                // nothing if the WebView was destroyed or natively paused in the meantime.
                if (wv != null && !paused) {
                    try {
                        wv.evaluateJavascript(BridgeScripts.viewableScript(viewable), null)
                    } catch (_: Exception) {}
                }
            }
        }
        viewableBackstop = runnable
        mainHandler.postDelayed(runnable, 2000L)
    }

    // endregion

    // region — Destroy

    // region — Request bridge (evmeto.request)

    /** Source of the ids `evmeto.request()` hands back to the page. */
    val nextId = AtomicLong(0L)
    /** Bridge requests sent and not answered yet; at most [MAX_PENDING_REQUESTS]. */
    var pendingRequests: Int = 0

    /** Run a bridge call on the main thread; while prerendering only forced calls go through. */
    fun postWhenReady(force: Boolean, action: () -> Unit) {
        // A missing WebView blocks even forced calls.
        if (prerendering && !force || webView == null) return
        mainHandler.post {
            // Checked again on the main thread because destroy can null the WebView between
            // posting and running.
            if (webView == null) return@post
            action()
        }
    }

    /**
     * Sends a creative's request (`evmeto.request(json)`) once RequestCodec has accepted it, and
     * answers the page through `window.__evmetoRequestResult` with the response or an error.
     */
    fun handleRequest(payload: String, requestId: String) {
        val parsed = RequestCodec.parseRequest(payload)
        if (parsed is RequestParseError) {
            log("WebViewCreativeRenderer: evmeto.request() rejected — ${parsed.message}")
            deliverRequestResult(RequestCodec.buildErrorResponse(requestId, parsed.code, parsed.message))
            return
        }
        // Any result other than RequestParseError is ParsedRequest.
        parsed as ParsedRequest
        parsed.notice?.let { log("WebViewCreativeRenderer: evmeto.request() — $it") }
        // At most 4 requests may be outstanding. The fifth gets too_many_requests without any
        // network call.
        if (pendingRequests >= MAX_PENDING_REQUESTS) {
            deliverRequestResult(RequestCodec.buildErrorResponse(requestId, "too_many_requests", "at most $MAX_PENDING_REQUESTS concurrent requests"))
            return
        }
        val spec = parsed.spec
        val onResponse: (Response) -> Unit = { response ->
            try {
                response.use { handleResponse(requestId, it) }
            } catch (e: Exception) {
                failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
            }
        }
        val onFailure: (Call, IOException) -> Unit = { _, e ->
            failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
        }
        // Counted before dispatch. Every outcome reaches handleResponse or failRequest, and each
        // of those posts exactly one decrement.
        pendingRequests++
        try {
            val uri = Uri.parse(spec.url)
            // Any method other than POST is sent as GET. A POST without a body sends an empty
            // string.
            if (spec.method == "POST") {
                HttpHelper.post(HttpHelper.client, uri, spec.body ?: "", spec.headers, onResponse, onFailure)
                return
            }
            HttpHelper.get(uri, spec.headers, onResponse, onFailure)
        } catch (e: Exception) {
            failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
        }
    }

    fun handleResponse(requestId: String, response: Response) {
        // A content length of -1 (unknown) passes here. The read below still stops at
        // MAX_RESPONSE_BYTES.
        if ((response.body?.contentLength() ?: -1L) > MAX_RESPONSE_BYTES) {
            failRequest(requestId, "response_too_large", "response exceeds $MAX_RESPONSE_BYTES bytes")
            return
        }
        // peekBody reads at most 1,048,576 bytes without consuming the body, which response.use
        // then closes.
        val body = response.peekBody(MAX_RESPONSE_BYTES).string()
        // The decoded text is measured again as UTF-8, because decoding can change the byte count.
        // For example, each malformed byte becomes a three-byte replacement character.
        if (body.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) {
            failRequest(requestId, "response_too_large", "response exceeds $MAX_RESPONSE_BYTES bytes")
            return
        }
        // Repeated headers are joined into one value, e.g. "a, b".
        val headers = LinkedHashMap<String, String>(response.headers.size)
        for (name in response.headers.names()) {
            headers[name] = response.headers.values(name).joinToString(", ")
        }
        val result = RequestCodec.buildSuccessResponse(requestId, response.code, headers, body)
        mainHandler.post {
            // Adjusted on the main thread, where the counter is read. It is floored at 0 so an
            // extra completion cannot drive it negative.
            pendingRequests = (pendingRequests - 1).coerceAtLeast(0)
            deliverRequestResult(result)
        }
    }

    fun failRequest(requestId: String, code: String, message: String) {
        log("WebViewCreativeRenderer: evmeto.request() failed [$code] $message")
        val result = RequestCodec.buildErrorResponse(requestId, code, message)
        mainHandler.post {
            pendingRequests = (pendingRequests - 1).coerceAtLeast(0)
            deliverRequestResult(result)
        }
    }

    fun deliverRequestResult(resultJson: String) {
        webView?.let { web ->
            try {
                // The call is guarded, so a page without the result handler, such as after
                // navigating away, ignores it.
                web.evaluateJavascript("window.__evmetoRequestResult&&window.__evmetoRequestResult($resultJson);", null)
            } catch (e: Exception) {
            }
        }
    }

    // endregion

    // region — Names the bridge and the WebViewClient use

    /** EvmetoJsBridge's name for [mountWhenAttached]. */
    fun runWhenReady(action: () -> Unit) = mountWhenAttached(action)

    /** CreativeWebViewClient's name for [handleMainFrameLoadError]. */
    fun reportMainFrameError(reason: String, category: String, statusCode: Int?) =
        handleMainFrameLoadError(reason, category, statusCode)

    // endregion

    /** Releases the WebView, cancels timers, clears callbacks, nils the reference. */
    override fun destroy() {
        // Drop a pending prerender callback so it doesn't keep this renderer alive.
        if (onPrerenderReady != null) {
            log("WebViewCreativeRenderer: destroyed while prerendering")
            // The pending onDone is dropped without being called.
            onPrerenderReady = null
        }
        prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
        prerenderTimeout = null
        prerendering = false
        mediaOnlyFreeze = false
        paused = false
        loadFinished = false
        backstopPending = false
        prerenderContext = null
        viewableBackstop = null
        prerenderWidth = 0
        prerenderHeight = 0
        // This removes everything posted through this Handler instance: pending loadCreative
        // posts, the click debounce reset, the delayed progress show and the viewable backstop.
        // Other work on the main looper is not affected.
        mainHandler.removeCallbacksAndMessages(null)
        showProgressRunnable = null
        progressBar?.animate()?.cancel()
        progressBar = null

        webView?.let { wv ->
            if (viewable) {
                // paused and backstopPending were cleared above, and viewable is now false.
                // Neither the native-pause return nor the load-hold branch can stop
                // notifyViewable, so the page gets the not-viewable signal before teardown.
                viewable = false
                installDocumentStartScript(wv)
                notifyViewable()
            }
            (wv.parent as? ViewGroup)?.removeView(wv)
            try {
                wv.stopLoading()
                // Swapping in a plain client drops the client that holds a reference to this
                // renderer.
                wv.webViewClient = WebViewClient() // release reference
                wv.removeAllViews()
                wv.destroy()
            } catch (_: Exception) {}
        }
        webView = null

        container = null
        context = null
        // Back to INITIAL. A later createView builds a new container and WebView, and activation
        // loads from scratch.
        state = RenderState.INITIAL
        pausedByVisibility = false
        currentUrl = null
        clickPending = false
        pendingRequests = 0
        lastTouchX = 0
        lastTouchY = 0
        viewable = false
        // The handle is dropped without remove(); it was bound to the destroyed WebView.
        documentStartHandler = null
    }

    // endregion

    companion object {
        private const val MAX_PENDING_REQUESTS = 4
        /**
         * 1 MiB.
         */
        private const val MAX_RESPONSE_BYTES = 1048576L

        /** The request shim: `evmeto.request(o)` returns a promise that `window.__evmetoRequestResult` settles. */
        private const val REQUEST_SHIM_SCRIPT =
            "(function() {\n  // Idempotent: the pre-83 fallback path can inject this twice for one document, and a\n  // reinstall would throw away the resolvers of everything still in flight.\n  if (window.__evmetoReq) return;\n  var target = window.evmeto;\n  if (!target) return;\n  // The injected object, whether or not the proxy went in \u2014 the native method has to be\n  // called with it as the receiver.\n  var host = window.__evmetoNative || target;\n  var nativeRequest = host.request;\n  if (typeof nativeRequest !== 'function') return;\n  var state = { pending: {} };\n  window.__evmetoReq = state;\n  window.__evmetoRequestResult = function(r) {\n    if (!r || !r.id) return;\n    var p = state.pending[r.id];\n    if (!p) return;   // unknown ticket: the page navigated, or a late duplicate\n    delete state.pending[r.id];\n    if (r.ok) p.res({ status: r.status, headers: r.headers || {}, body: r.body || '' });\n    else p.rej({ code: r.code, message: r.message });\n  };\n  function request(o) {\n    var payload;\n    try { payload = (typeof o === 'string') ? o : JSON.stringify(o || {}); }\n    catch (e) { return Promise.reject({ code: 'invalid_payload', message: String(e) }); }\n    var id;\n    try { id = nativeRequest.call(host, payload); }\n    catch (e) { return Promise.reject({ code: 'invalid_payload', message: String(e) }); }\n    if (!id) return Promise.reject({ code: 'destroyed', message: 'ad is gone' });\n    return new Promise(function(res, rej) { state.pending[id] = { res: res, rej: rej }; });\n  }\n  try { target.request = request; } catch (e) {}\n  window.__evmetoRequestPromise = (target.request === request);\n  window.evmetoRequest = request;\n})();"

        /** CreativeWebViewClient's static form of [injectBridgeScript]. */
        fun injectBridgeScript(renderer: WebViewCreativeRenderer, wv: WebView) = renderer.injectBridgeScript(wv)

        /** CreativeWebViewClient's static form of [installAutoplayGuard]. */
        fun injectAutoplayGuard(renderer: WebViewCreativeRenderer, wv: WebView) = renderer.installAutoplayGuard(wv)
    }
}
