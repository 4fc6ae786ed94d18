/*
 * Hosts an ad creative in a WebView and drives it through loading, optional off-screen
 * prerendering, display, pause and teardown, while exposing a JavaScript bridge to the page. A
 * prerender runs startPrerender, which lays the view out at the target size, loads the URL and
 * then, through completePrerender, freezes media and moves state to PRERENDERED; setVisible(true)
 * later resumes it or, from INITIAL, prepares and loads the ad. The host's pause, resume and
 * viewability calls are translated into injected scripts that pause or replay media and update the
 * page's viewable flag, which is held back while a prerendered page is still loading. Page calls
 * arrive through the bridge and are run on the main thread: they can load cached local files, open
 * the click-track URL, or make capped HTTP requests whose results are posted back into the page.
 * Nearly all state lives in mutable fields touched from the main thread via mainHandler, and
 * destroy resets every field so the instance can be reused.
 */
package ai.evmeto.device

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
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
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Response

/**
 * Base class for renderers that show a creative in a WebView.
 */
internal abstract class WebViewCreativeRenderer : CreativeLifecycle {

    /**
     * Stays null if the WebView constructor throws, and every method that needs the page returns
     * early on null.
     */
    var webView: WebView? = null
    var ad: AdMarkup? = null
    var container: FrameLayout? = null
    /**
     * The URL of the document most recently loaded, used as the reported URL when a main-frame
     * load fails.
     */
    var currentUrl: String? = null
    /**
     * Markup being prerendered before setAd stores it in ad; the ad-id lookups use ad first and
     * fall back to this.
     */
    var pendingAd: AdMarkup? = null
    /**
     * Set by openClickTrack and cleared by a posted main-thread task, so repeated open calls
     * within one pass of the main queue are dropped.
     */
    var clickPending: Boolean = false
    val nextId = AtomicLong(0L)
    /**
     * Count of bridge HTTP requests in flight, capped at MAX_PENDING_REQUESTS; incremented in
     * handleRequest and decremented on the main thread by handleResponse or failRequest.
     */
    var pendingRequests: Int = 0
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the WebView, passed to the click callback.
     */
    var touchX: Int = 0
    var touchY: Int = 0
    var progressBar: ProgressBar? = null
    var showProgressRunnable: Runnable? = null
    var transparentBackground: Boolean = false
    /**
     * Increments before each postVisualStateCallback so every request carries a new id.
     */
    var visualStateCallbackId: Long = 0L

    /**
     * Current viewability as last told to the page; it is also baked into the document-start
     * script, so it must be updated before that script is reinstalled.
     */
    var viewable: Boolean = false
    var documentStartScript: ScriptHandler? = null
    /**
     * Probed once on first use; a probe that throws counts as unsupported, which makes
     * installDocumentStartScript a no-op.
     */
    val documentStartSupported: Boolean by lazy {
        try {
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        } catch (e: Throwable) {
            debugLog("DOCUMENT_START_SCRIPT probe failed: ${e.message}")
            false
        }
    }

    /**
     * True from the start of a prerender until the view is resumed or the load fails; while true,
     * only forced bridge calls and no clicks go through.
     */
    var prerendering: Boolean = false
    var prerenderCallback: (() -> Unit)? = null
    var prerenderTimeout: Runnable? = null
    /**
     * Lazily bound to the main looper, so posted work and timeouts always run on the UI thread
     * whatever thread schedules them.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * True after a prerender completed without a full freeze, meaning the WebView itself keeps
     * running.
     */
    var partialFreeze: Boolean = false
    /**
     * True only while WebView.onPause is in effect; updateViewable and makeTransparent skip script
     * injection while it is set.
     */
    var paused: Boolean = false
    var pageFinished: Boolean = false
    /**
     * Set when a viewable=true signal is being held back until the page finishes; cleared when the
     * signal is finally sent.
     */
    var viewableAwaitingLoad: Boolean = false
    var viewableBackstop: Runnable? = null

    /**
     * Size the page was laid out at during prerender; zero means no prerender happened, which
     * disables checkViewportSize.
     */
    var prerenderWidth: Int = 0
    var prerenderHeight: Int = 0

    /**
     * Lifecycle state that setVisible switches on; it decides whether showing the view loads,
     * resumes or only replays media.
     */
    var state: RenderState = RenderState.INITIAL
    /**
     * Remembers that onAppPause paused media while ACTIVE, so onAppResume only replays media
     * instead of going through setVisible.
     */
    var resumeOnActive: Boolean = false

    /**
     * A false result makes startPrerender hand back immediately without creating or loading
     * anything.
     */
    abstract fun isSupported(): Boolean

    open fun isPrerenderAllowed(): Boolean = false

    /**
     * A null result means the creative cannot be loaded now; startPrerender also treats an empty
     * string as no URL.
     */
    abstract fun buildUrl(ad: AdMarkup): String?

    open fun cacheDirFor(markup: AdMarkup): File? = null

    /**
     * The default finishes at once on the calling thread; overrides may call back from another
     * thread, which activatePrerendered handles.
     */
    open fun prepare(markup: AdMarkup, onReady: () -> Unit, onFailed: () -> Unit) {
        onReady()
    }

    /**
     * Builds the container holding the WebView and a hidden progress spinner, returning the cached
     * container on later calls.
     */
    override fun createView(context: Context): FrameLayout {
        container?.let { return it }
        val layout = FrameLayout(context).apply {
            // Black unless makeTransparent ran first, so the area behind a loading page matches
            // the page backdrop.
            setBackgroundColor(if (transparentBackground) Color.TRANSPARENT else Color.BLACK)
        }
        // WebView construction can throw when no WebView implementation is usable; the layout is
        // still returned, but without a page.
        val web = try {
            WebView(context)
        } catch (e: Throwable) {
            debugLog("WebView unavailable (${e.javaClass.simpleName}): ${e.message}")
            null
        }
        web?.apply {
            // JavaScript and DOM storage are required by the injected bridge scripts; file and
            // content access let loadLocalFile open cached files.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.textZoom = 100
            // Lets media start without a tap; the injected autoplay guard is what holds it back
            // during prerender.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // A blank or missing shared user agent leaves the WebView default in place.
            UserAgentHolder.userAgent?.takeIf { it.isNotBlank() }?.let {
                settings.userAgentString = it
            }
            setBackgroundColor(if (transparentBackground) Color.TRANSPARENT else Color.BLACK)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // The client receives the renderer so page-load callbacks can drive the prerender and
            // viewable logic in this class.
            webViewClient = PrerenderWebViewClient(this@WebViewCreativeRenderer, this)
            webChromeClient = VideoPosterChromeClient()
            // Exposes WebBridge to the page as window.evmeto; the shim scripts below route their
            // calls to this object.
            addJavascriptInterface(WebBridge(this@WebViewCreativeRenderer), "evmeto")
            // Records where each touch began and returns false so the WebView still handles the
            // event as usual.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchX = event.rawX.toInt()
                    touchY = event.rawY.toInt()
                }
                false
            }
        }
        webView = web
        web?.let {
            layout.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        // Spinner starts hidden and is only revealed by scheduleProgressBar after its delay.
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        layout.addView(progress, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER })
        progressBar = progress
        // Only cache the container once a WebView exists, so a later call can retry.
        if (web != null) container = layout
        return layout
    }

    /**
     * Switches the backgrounds to transparent; the page backdrop script is skipped while paused
     * and reapplied in resumeRenderer.
     */
    override fun makeTransparent() {
        transparentBackground = true
        container?.setBackgroundColor(Color.TRANSPARENT)
        webView?.let {
            it.setBackgroundColor(Color.TRANSPARENT)
            if (!paused) applyBackdrop(it)
        }
    }

    override fun setAd(markup: AdMarkup) {
        ad = markup
    }

    /**
     * Host came back to the foreground: restores viewability, then either replays only the media
     * the app pause stopped or runs the normal show path.
     */
    override fun onAppResume() {
        // Reinstalling the document-start script keeps its embedded viewable value in step for any
        // document loaded later.
        if (!viewable) {
            viewable = true
            webView?.let { installDocumentStartScript(it) }
            updateViewable()
        }
        val wasPausedByApp = resumeOnActive
        resumeOnActive = false
        // Example: pause while ACTIVE sets resumeOnActive; the resume then plays tagged media and
        // returns without touching state. From INITIAL, the flag is false, so setVisible(true)
        // starts the load.
        if (wasPausedByApp && state == RenderState.ACTIVE) {
            webView?.let { web ->
                try {
                    web.evaluateJavascript(RESUME_MEDIA_SCRIPT, null)
                } catch (e: Exception) {
                }
            }
            return
        }
        setVisible(true)
    }

    /**
     * Pauses media only when ACTIVE and leaves state ACTIVE, marking resumeOnActive so onAppResume
     * knows to replay it.
     */
    override fun onAppPause() {
        if (viewable) {
            viewable = false
            webView?.let { installDocumentStartScript(it) }
            updateViewable()
        }
        if (state == RenderState.ACTIVE) {
            webView?.let { web ->
                try {
                    web.evaluateJavascript(PAUSE_MEDIA_SCRIPT, null)
                } catch (e: Exception) {
                }
            }
            resumeOnActive = true
        }
    }

    /**
     * Sends the page a new viewable value only on change, but always runs setVisible so the state
     * machine reacts even to repeated calls.
     */
    override fun setViewable(visible: Boolean) {
        if (viewable != visible) {
            viewable = visible
            webView?.let { installDocumentStartScript(it) }
            updateViewable()
        }
        if (visible) setVisible(true) else setVisible(false)
    }

    /**
     * Waits until the WebView has drawn its current content before calling onReady; with no page
     * or a detached view, calls it at once.
     */
    override fun whenVisualReady(onReady: () -> Unit) {
        val web = webView
        if (web == null || !web.isAttachedToWindow) {
            onReady()
            return
        }
        try {
            visualStateCallbackId += 1L
            val id = visualStateCallbackId
            // If posting fails, onReady is called right away so the caller never waits forever.
            web.postVisualStateCallback(id, VisualReadyCallback(this, web, onReady))
        } catch (e: Exception) {
            debugLog("postVisualStateCallback failed: ${e.message}")
            onReady()
        }
    }

    /** Load the creative off-screen at the host's size, then call [onDone]. */
    fun startPrerender(
        context: Context,
        markup: AdMarkup,
        hostWidth: Int,
        hostHeight: Int,
        onDone: () -> Unit,
    ) {
        // Each early exit still calls onDone, so the caller always gets its callback exactly once
        // on these paths.
        if (!isSupported()) {
            onDone()
            return
        }
        val layout = createView(context)
        val web = webView ?: run {
            onDone()
            return
        }
        // A null or empty URL ends the prerender with no load and no timeout scheduled.
        val url = buildUrl(markup)?.takeIf { it.isNotEmpty() } ?: run {
            debugLog("prerender skipped — no load URL")
            onDone()
            return
        }
        // Lay the view out at the target size before loading, so the page renders at that viewport.
        val (width, height) = resolveViewport(context, hostWidth, hostHeight)
        // Stored for checkViewportSize, which compares them with the size the view is later
        // mounted at.
        prerenderWidth = width
        prerenderHeight = height
        try {
            // Measuring and laying out with EXACTLY specs gives the detached WebView a real size,
            // so the page lays out at that viewport.
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
            )
            layout.layout(0, 0, width, height)
        } catch (e: Exception) {
            debugLog("prerender layout failed: ${e.message}")
        }

        // prerenderCallback is the single source of truth for an open prerender; completePrerender
        // and onMainFrameError clear it to fire it only once.
        prerendering = true
        prerenderCallback = onDone
        pendingAd = markup
        // Backstop: a load that never settles still hands the view over after the cap.
        val timeout = Runnable { onPrerenderTimeout(url) }
        prerenderTimeout = timeout
        // Fires onPrerenderTimeout after 4000 ms unless completion or an error removes it first.
        mainHandler.postDelayed(timeout, PRERENDER_TIMEOUT_MS)
        // The spinner appears only if the load is still running after 400 ms.
        scheduleProgressBar()

        // viewable is cleared before the bootstrap script is installed, so the new document starts
        // with __evmetoViewable=false.
        clickPending = false
        pendingRequests = 0
        currentUrl = url
        pageFinished = false
        viewable = false
        // Installed after viewable is cleared so the new document's bootstrap embeds
        // viewable=false.
        installDocumentStartScript(web)
        try {
            web.loadUrl(url)
        } catch (e: Exception) {
            debugLog("prerender load failed: ${e.message}")
            // A load that throws hands the view back immediately without freezing or changing
            // state.
            prerenderCallback?.let { cb ->
                prerenderCallback = null
                prerenderTimeout?.let { t -> mainHandler.removeCallbacks(t) }
                prerenderTimeout = null
                prerendering = false
                cb()
            }
        }
    }

    /**
     * Tears down everything: pending callbacks, the WebView and all fields, leaving the instance
     * as freshly constructed so createView can build a new view.
     */
    override fun destroy() {
        if (prerenderCallback != null) {
            debugLog("destroyed while prerendering")
            // The prerender callback is dropped rather than called, so a caller waiting on onDone
            // gets no callback after destroy.
            prerenderCallback = null
        }
        prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
        prerenderTimeout = null
        prerendering = false
        partialFreeze = false
        paused = false
        pageFinished = false
        viewableAwaitingLoad = false
        pendingAd = null
        viewableBackstop = null
        prerenderWidth = 0
        prerenderHeight = 0
        // Clears every task on the main handler, including the timeout, the spinner delay, the
        // viewable backstop and pending request deliveries.
        mainHandler.removeCallbacksAndMessages(null)
        showProgressRunnable = null
        progressBar?.animate()?.cancel()
        progressBar = null
        webView?.let { web ->
            if (viewable) {
                viewable = false
                installDocumentStartScript(web)
                updateViewable()
            }
            (web.parent as? ViewGroup)?.removeView(web)
            try {
                web.stopLoading()
                // A plain client replaces the custom one so late page events no longer call back
                // into this renderer.
                web.webViewClient = WebViewClient()
                web.removeAllViews()
                web.destroy()
            } catch (e: Exception) {
            }
        }
        webView = null
        container = null
        ad = null
        state = RenderState.INITIAL
        resumeOnActive = false
        currentUrl = null
        clickPending = false
        pendingRequests = 0
        touchX = 0
        touchY = 0
        viewable = false
        documentStartScript = null
    }

    // -- lifecycle helpers -----------------------------------------------------------------

    fun setVisible(visible: Boolean) {
        if (visible) {
            when (state) {
                RenderState.INITIAL -> {
                    // State becomes ACTIVE before loading so a failed prepare or URL can reset it
                    // to INITIAL for the next attempt.
                    state = RenderState.ACTIVE
                    activatePrerendered()
                }
                RenderState.PRERENDERED -> {
                    // Resumes before marking ACTIVE; resumeRenderer's updateViewable still sees
                    // PRERENDERED, but since pageFinished or the hold decides the signal, the
                    // order matters only to that check.
                    resumeRenderer()
                    state = RenderState.ACTIVE
                }
                RenderState.ACTIVE -> Unit
                // Returning from the click-through only replays the media openClickTrack paused.
                RenderState.PAUSED_BY_BROWSER -> {
                    val web = webView
                    if (web != null) {
                        try {
                            web.evaluateJavascript(RESUME_MEDIA_SCRIPT, null)
                        } catch (e: Exception) {
                        }
                    }
                    state = RenderState.ACTIVE
                }
                // Media paused by a hide is not replayed here; only the state changes.
                RenderState.PAUSED_BY_SWIPE -> {
                    state = RenderState.ACTIVE
                }
            }
        } else if (state == RenderState.ACTIVE) {
            // Hiding an active view pauses media and records PAUSED_BY_SWIPE; hiding in any other
            // state changes nothing.
            webView?.let { web ->
                try {
                    web.evaluateJavascript(PAUSE_MEDIA_SCRIPT, null)
                } catch (e: Exception) {
                }
            }
            state = RenderState.PAUSED_BY_SWIPE
        }
    }

    /** Prepares the stored ad and loads it once it is ready. */
    fun activatePrerendered() {
        val stored = ad ?: return
        prepare(stored, onReady = {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                loadCreative(stored)
            } else {
                mainHandler.post { loadCreative(stored) }
            }
        }, onFailed = {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onPrepareFailed()
            } else {
                mainHandler.post { onPrepareFailed() }
            }
        })
    }

    /**
     * Loads the ad into the existing WebView; a null URL fades the spinner and resets ACTIVE back
     * to INITIAL so the next show retries.
     */
    fun loadCreative(ad: AdMarkup) {
        val web = webView ?: return
        val url = buildUrl(ad) ?: run {
            debugLog("creative prepare failed — will retry on next activation")
            fadeOutProgressBar()
            if (state == RenderState.ACTIVE) state = RenderState.INITIAL
            return
        }
        clickPending = false
        pendingRequests = 0
        try {
            // Any current load is stopped first so its callbacks do not mix with the new
            // document's.
            web.stopLoading()
            currentUrl = url
            pageFinished = false
            scheduleProgressBar()
            // Reinstalled before loadUrl so the new document gets the bootstrap with the current
            // ad id and viewable flag.
            installDocumentStartScript(web)
            web.loadUrl(url)
        } catch (e: Exception) {
            debugLog("load failed: ${e.message}")
        }
    }

    /**
     * Resetting ACTIVE to INITIAL makes the next setVisible(true) run activatePrerendered again.
     */
    fun onPrepareFailed() {
        debugLog("creative prepare failed — will retry on next activation")
        fadeOutProgressBar()
        if (state == RenderState.ACTIVE) state = RenderState.INITIAL
    }

    // -- freeze / resume -------------------------------------------------------------------

    /**
     * Pause and rewind the page's media. A full freeze also pauses the WebView itself once
     * the script has run; otherwise the page keeps running.
     */
    fun freezeMedia(fullFreeze: Boolean) {
        // A partial freeze only pauses and rewinds via rewindMedia; a full freeze runs the same
        // script and then pauses the WebView from the script's result callback.
        val web = webView ?: return
        if (!fullFreeze) {
            rewindMedia()
            return
        }
        // Already frozen: running the scripts again would do nothing useful, and the WebView is
        // already paused.
        if (paused) return
        val release = { pauseAfterFreeze(web) }
        try {
            // The callback runs after the script has executed, so media is stopped and rewound
            // before the WebView stops running.
            web.evaluateJavascript(PAUSE_MEDIA_SCRIPT + REWIND_MEDIA_SCRIPT) { release() }
        } catch (e: Exception) {
            debugLog("freeze inject failed: ${e.message}")
            release()
        }
    }

    /**
     * Skips the pause if the WebView was replaced or destroyed meanwhile, already paused, or the
     * view has been shown since the freeze began.
     */
    fun pauseAfterFreeze(web: WebView) {
        if (webView === web && !paused && state == RenderState.PRERENDERED) {
            try {
                web.onPause()
                paused = true
            } catch (e: Exception) {
                debugLog("onPause failed: ${e.message}")
            }
        }
    }

    /** Pause playing media and rewind media and animations, leaving the WebView running. */
    fun rewindMedia() {
        webView?.let { web ->
            try {
                web.evaluateJavascript(PAUSE_MEDIA_SCRIPT + REWIND_MEDIA_SCRIPT, null)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Brings a prerendered view live: restarts a paused WebView, restores the backdrop, clears
     * prerender flags, replays media and lifts the autoplay guard.
     */
    fun resumeRenderer() {
        val web = webView ?: return
        checkViewportSize(web)
        if (paused) {
            paused = false
            try {
                web.onResume()
            } catch (e: Exception) {
                debugLog("onResume failed: ${e.message}")
            }
            // Backgrounds are reapplied because changes made while paused skipped the backdrop
            // script.
            val color = if (transparentBackground) Color.TRANSPARENT else Color.BLACK
            container?.setBackgroundColor(color)
            try {
                web.setBackgroundColor(color)
                applyBackdrop(web)
                web.invalidate()
            } catch (e: Exception) {
                debugLog("backdrop re-apply failed: ${e.message}")
            }
        }
        // Cleared here so bridge calls and clicks are accepted from now on.
        prerendering = false
        partialFreeze = false
        // Only media tagged by the pause script is played again.
        webView?.let { w ->
            try {
                w.evaluateJavascript(RESUME_MEDIA_SCRIPT, null)
            } catch (e: Exception) {
            }
        }
        // Remove the autoplay guard and start the media it held back.
        try {
            web.evaluateJavascript(RELEASE_AUTOPLAY_GUARD_SCRIPT, null)
        } catch (e: Exception) {
        }
        // Runs after paused was cleared, since updateViewable does nothing while paused.
        updateViewable()
    }

    // -- prerender completion --------------------------------------------------------------

    fun onPrerenderTimeout(url: String) {
        debugLog("prerender timed out after ${PRERENDER_TIMEOUT_MS}ms")
        BridgeMessages.report("timeout", "load", "prerender timed out after ${PRERENDER_TIMEOUT_MS}ms", (ad ?: pendingAd)?.tracking?.adId, url = url)
        completePrerender(fullFreeze = false)
    }

    /**
     * Ends a prerender once, sets PRERENDERED, freezes media and then calls the caller's callback.
     */
    fun completePrerender(fullFreeze: Boolean) {
        val callback = prerenderCallback ?: return // a timeout and a finish can both reach here
        prerenderCallback = null
        prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
        prerenderTimeout = null
        // Example: timeout passes fullFreeze=false, giving partialFreeze=true and a running
        // WebView; a full freeze gives false and a paused one.
        partialFreeze = !fullFreeze
        // Set before freezeMedia because pauseAfterFreeze only pauses the WebView while the state
        // is PRERENDERED.
        state = RenderState.PRERENDERED
        freezeMedia(fullFreeze)
        debugLog("prerender ready (fullFreeze=$fullFreeze)")
        callback()
    }

    /**
     * Every main-frame failure is reported, but the reset below only applies while prerendering or
     * while holding a prerendered page.
     */
    fun onMainFrameError(description: String, code: String, errorCode: Int?) {
        val current = ad ?: pendingAd
        BridgeMessages.report(code, "load", "main frame load failed ($description)", current?.tracking?.adId, errorCode, currentUrl ?: current?.url)
        if (prerenderCallback == null && state != RenderState.PRERENDERED) return
        debugLog("prerender load failed ($description) — will load again on display")
        // Reset so the next display loads the creative again.
        state = RenderState.INITIAL
        prerendering = false
        partialFreeze = false
        currentUrl = null
        // A frozen WebView is resumed so the reload is not stuck behind onPause.
        if (paused) {
            paused = false
            try {
                webView?.onResume()
            } catch (e: Exception) {
                debugLog("onResume after failed prerender: ${e.message}")
            }
        }
        // If the error came during the prerender, the caller's callback fires now and the timeout
        // is cancelled.
        prerenderCallback?.let { cb ->
            prerenderCallback = null
            prerenderTimeout?.let { mainHandler.removeCallbacks(it) }
            prerenderTimeout = null
            prerendering = false
            cb()
        }
    }

    /** Detect a prerendered view that was mounted at a different size. */
    fun checkViewportSize(web: WebView) {
        if (prerenderWidth <= 0) return
        val width = web.width
        val height = web.height
        if (width <= 0 || height <= 0) return
        if (width != prerenderWidth || height != prerenderHeight) {
            debugLog("prerendered at ${prerenderWidth}×$prerenderHeight but mounted at ${width}×$height — the page will reflow on reveal (visible resize). Pass the real container via EvmetoAdLoader.load(prerenderHost = …).")
        }
    }

    // -- progress indicator ----------------------------------------------------------------

    fun scheduleProgressBar() {
        val bar = progressBar ?: return
        if (bar.visibility == View.VISIBLE) return
        showProgressRunnable?.let { mainHandler.removeCallbacks(it) }
        val show = Runnable {
            progressBar?.let { shown ->
                shown.animate().cancel()
                shown.alpha = 1f
                shown.visibility = View.VISIBLE
            }
        }
        showProgressRunnable = show
        mainHandler.postDelayed(show, 400L)
    }

    /**
     * Cancels a pending show and fades a visible spinner out over 200 ms, resetting alpha to 1
     * afterwards so the next show starts opaque.
     */
    fun fadeOutProgressBar() {
        val bar = progressBar ?: return
        showProgressRunnable?.let { mainHandler.removeCallbacks(it) }
        showProgressRunnable = null
        if (bar.visibility != View.VISIBLE) return
        bar.animate().cancel()
        // A detached spinner is hidden directly instead of being animated.
        if (!bar.isAttachedToWindow) {
            bar.visibility = View.GONE
            return
        }
        bar.animate().alpha(0f).setDuration(200L).withEndAction {
            bar.visibility = View.GONE
            bar.alpha = 1f
        }.start()
    }

    // -- bridge ----------------------------------------------------------------------------

    /** Run a bridge call on the main thread; while prerendering only forced calls go through. */
    fun runBridgeAction(force: Boolean, action: () -> Unit) {
        // Reads as (prerendering && !force) || webView == null, so forced calls pass during
        // prerender but nothing runs without a WebView.
        if (prerendering && !force || webView == null) return
        mainHandler.post {
            // Checked again because destroy may run between posting and running.
            if (webView == null) return@post
            action()
        }
    }

    /**
     * Loads a file from the ad's cache directory into the page; the request is ignored without a
     * WebView, an ad or a cache directory.
     */
    fun loadLocalFile(path: String) {
        val web = webView ?: return
        val current = ad ?: return
        val root = cacheDirFor(current) ?: return
        val target = File(root, path)
        try {
            // The separator keeps siblings out: with root /c/ad, "../ad2/x.html" resolves to
            // /c/ad2/x.html, which does not start with "/c/ad/".
            val rootPrefix = root.canonicalPath + File.separator
            if (!target.canonicalPath.startsWith(rootPrefix)) {
                debugLog("blocked path traversal to $path")
                return
            }
        } catch (e: Exception) {
            debugLog("path check failed: ${e.message}")
            return
        }
        if (!target.exists()) {
            debugLog("local file not found: $path")
            return
        }
        // Posted to the WebView's thread because bridge calls may arrive off the UI thread.
        web.post {
            scheduleProgressBar()
            pageFinished = false
            web.loadUrl("file://" + target.absolutePath)
        }
    }

    /**
     * Runs a page HTTP request: validates the payload, enforces the concurrency cap, then
     * dispatches GET or POST with callbacks that report back through requestId.
     */
    fun handleRequest(payload: String, requestId: String) {
        val parsed = BridgeRequestPolicy.parse(payload)
        if (parsed is BridgeRequestPolicy.ParseResult.Rejected) {
            debugLog("evmeto.request() rejected — ${parsed.message}")
            deliverRequestResult(BridgeRequestPolicy.errorResult(requestId, parsed.code, parsed.message))
            return
        }
        parsed as BridgeRequestPolicy.ParseResult.Ok
        parsed.note?.let { debugLog("evmeto.request() — $it") }
        // Example: with 4 requests already in flight, a fifth is answered at once with
        // too_many_requests and the counter is not changed.
        if (pendingRequests >= MAX_PENDING_REQUESTS) {
            deliverRequestResult(BridgeRequestPolicy.errorResult(requestId, "too_many_requests", "at most $MAX_PENDING_REQUESTS concurrent requests"))
            return
        }
        val spec = parsed.request
        val onResponse: (Response) -> Unit = { response ->
            try {
                // use closes the response even if handling throws; a throw becomes a network_error
                // result.
                response.use { handleResponse(requestId, it) }
            } catch (e: Exception) {
                failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
            }
        }
        val onFailure: (Call, IOException) -> Unit = { _, e ->
            failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
        }
        // Incremented before dispatch; every outcome, including a throw below, ends in
        // handleResponse or failRequest, which decrements it.
        pendingRequests++
        try {
            val uri = Uri.parse(spec.url)
            // Only the exact string POST sends a body, an empty one if none was given; any other
            // method goes through get.
            if (spec.method == "POST") {
                HttpClient.postJson(uri, spec.body ?: "", spec.headers, onResponse, onFailure)
                return
            }
            HttpClient.get(uri, spec.headers, onResponse, onFailure)
        } catch (e: Exception) {
            failRequest(requestId, "network_error", e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Turns a response into a success result capped at MAX_RESPONSE_BYTES and posts it to the page
     * on the main thread.
     */
    fun handleResponse(requestId: String, response: Response) {
        // A declared length over the cap fails early; an unknown length (-1) passes to the read
        // below.
        if ((response.body?.contentLength() ?: -1L) > MAX_RESPONSE_BYTES) {
            failRequest(requestId, "response_too_large", "response exceeds $MAX_RESPONSE_BYTES bytes")
            return
        }
        // peekBody reads at most MAX_RESPONSE_BYTES bytes without consuming the original body.
        val body = response.peekBody(MAX_RESPONSE_BYTES).string()
        // Re-checked after decoding because the text re-encoded as UTF-8 can be longer than the
        // bytes read, for example when invalid bytes become replacement characters.
        if (body.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) {
            failRequest(requestId, "response_too_large", "response exceeds $MAX_RESPONSE_BYTES bytes")
            return
        }
        val headers = LinkedHashMap<String, String>(response.headers.size)
        for (name in response.headers.names()) {
            // Repeated headers are merged into one value, e.g. two values "a" and "b" become "a,
            // b".
            headers[name] = response.headers.values(name).joinToString(", ")
        }
        val result = BridgeRequestPolicy.successResult(requestId, response.code, headers, body)
        mainHandler.post {
            // The floor keeps the count at zero when destroy reset it while requests were still in
            // flight.
            pendingRequests = (pendingRequests - 1).coerceAtLeast(0)
            deliverRequestResult(result)
        }
    }

    fun failRequest(requestId: String, code: String, message: String) {
        debugLog("evmeto.request() failed [$code] $message")
        val result = BridgeRequestPolicy.errorResult(requestId, code, message)
        mainHandler.post {
            pendingRequests = (pendingRequests - 1).coerceAtLeast(0)
            deliverRequestResult(result)
        }
    }

    /**
     * The result JSON is inserted directly as a script argument; pages without the request shim
     * ignore it because of the guard.
     */
    fun deliverRequestResult(resultJson: String) {
        webView?.let { web ->
            try {
                web.evaluateJavascript("window.__evmetoRequestResult&&window.__evmetoRequestResult($resultJson);", null)
            } catch (e: Exception) {
            }
        }
    }

    /** Open the ad's click-track URL (evmeto.open()). */
    fun openClickTrack() {
        val source = "cta"
        if (prerendering) return
        val clickUrl = ad?.clickTrackUrl?.takeIf { !it.isBlank() } ?: run {
            debugLog("evmeto.open() ignored — adm.clicktrack is missing")
            return
        }
        if (clickPending) return
        clickPending = true
        // Cleared on the next main-queue pass, so only a burst of calls before that is collapsed
        // into one.
        mainHandler.post { clickPending = false }
        webView?.let { web ->
            try {
                web.evaluateJavascript(PAUSE_MEDIA_SCRIPT, null)
            } catch (e: Exception) {
            }
        }
        // PAUSED_BY_BROWSER makes the next setVisible(true) replay the media paused here.
        state = RenderState.PAUSED_BY_BROWSER
        // The callback gets the fixed source "cta", the click URL and the last touch-down
        // position.
        ad?.onClick?.invoke(source, clickUrl, touchX, touchY)
    }

    // -- injected scripts ------------------------------------------------------------------

    fun applyBackdrop(web: WebView) {
        // Matches the native background: transparent when makeTransparent ran, black otherwise.
        val color = if (transparentBackground) "transparent" else "#000"
        try {
            web.evaluateJavascript(BridgeScripts.backdropScript(color), null)
        } catch (e: Exception) {
        }
    }

    /**
     * Injects the bootstrap into the current document directly, for use when a document-start
     * script cannot be relied on.
     */
    fun injectBridgeScript(view: WebView) {
        try {
            view.evaluateJavascript(bridgeBootstrapScript(), null)
        } catch (e: Exception) {
        }
    }

    /** Hold back autoplaying media, including elements added later, until the guard is released. */
    fun injectMediaGuard(view: WebView) {
        try {
            view.evaluateJavascript(AUTOPLAY_GUARD_SCRIPT, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces any earlier document-start script with one carrying the current viewable flag and
     * ad id, so each new document starts with current values; does nothing when unsupported.
     */
    fun installDocumentStartScript(web: WebView) {
        if (!documentStartSupported) return
        documentStartScript?.let {
            try {
                it.remove()
            } catch (e: Exception) {
            }
        }
        documentStartScript = try {
            // The "*" origin rule applies the script to documents of every origin.
            WebViewCompat.addDocumentStartJavaScript(web, bridgeBootstrapScript(), setOf("*"))
        } catch (e: Exception) {
            debugLog("addDocumentStartJavaScript failed: ${e.message}")
            null
        }
    }

    /**
     * Builds the bridge bootstrap: version and viewable globals, the ad id, then the
     * message-handler shim and the request shim.
     */
    fun bridgeBootstrapScript(): String {
        val isViewable = viewable
        // An empty ad id is treated like a missing one, so adIdScript receives null.
        val adId = (ad ?: pendingAd)?.tracking?.adId?.takeIf { it.isNotEmpty() }
        // U+2028/U+2029 are legal in JSON but break a JavaScript string literal.
        val quotedAdId = adId?.let {
            // JsonPrimitive yields a quoted, escaped string literal; for id ab"c the result is
            // "ab\"c".
            JsonPrimitive(it).toString()
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
        }
        return "window.__evmetoBridgeVersion=2;window.__evmetoViewable=$isViewable;" +
            BridgeScripts.adIdScript(quotedAdId) + "\n" +
            WEBKIT_SHIM_SCRIPT + "\n" +
            REQUEST_SHIM_SCRIPT
    }

    // -- viewable signal -------------------------------------------------------------------

    fun updateViewable() {
        val web = webView ?: return
        if (paused) return
        if (viewable && !pageFinished && state == RenderState.PRERENDERED) {
            // Hold the signal until the page has finished loading.
            if (!viewableAwaitingLoad) {
                viewableAwaitingLoad = true
                scheduleViewableBackstop()
                debugLog("page still loading — holding the viewable signal until onPageFinished (backstop ${VIEWABLE_BACKSTOP_MS}ms)")
            }
            return
        }
        // Sending the signal cancels any pending backstop, so the page never gets it twice for one
        // hold.
        viewableBackstop?.let { mainHandler.removeCallbacks(it) }
        viewableBackstop = null
        viewableAwaitingLoad = false
        try {
            web.evaluateJavascript(BridgeScripts.viewableScript(viewable), null)
        } catch (e: Exception) {
        }
    }

    /**
     * Example: shown at t=0 while still loading; at 2000 ms the backstop sends the flag unless a
     * later updateViewable call already sent it and cancelled this task.
     */
    fun scheduleViewableBackstop() {
        viewableBackstop?.let { mainHandler.removeCallbacks(it) }
        viewableBackstop = null
        val backstop = Runnable {
            viewableBackstop = null
            if (viewableAwaitingLoad) {
                debugLog("page did not finish within ${VIEWABLE_BACKSTOP_MS}ms of being shown — releasing the viewable signal anyway")
                viewableAwaitingLoad = false
                val web = webView
                if (web != null && !paused) {
                    try {
                        // Sends viewable as it is when the backstop fires, not as it was when
                        // scheduled.
                        web.evaluateJavascript(BridgeScripts.viewableScript(viewable), null)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        viewableBackstop = backstop
        mainHandler.postDelayed(backstop, VIEWABLE_BACKSTOP_MS)
    }

    companion object {
        /**
         * Time limit for a prerender load before onPrerenderTimeout hands the view over anyway.
         */
        private const val PRERENDER_TIMEOUT_MS = 4000L
        /**
         * How long a viewable signal may be held waiting for the page to finish.
         */
        private const val VIEWABLE_BACKSTOP_MS = 2000L
        private const val MAX_PENDING_REQUESTS = 4
        /**
         * Response size cap in bytes, 1 MiB.
         */
        private const val MAX_RESPONSE_BYTES = 1048576L

        /**
         * Pauses playing media and tags it data-evmeto-autopause, clearing the tag on paused
         * media, so the resume script replays only what was stopped here.
         */
        private const val PAUSE_MEDIA_SCRIPT =
            "\n            (function(){\n              try {\n                document.querySelectorAll('video,audio').forEach(function(m){\n                  try {\n                    // Tag only what is actually playing now, so a later resume replays exactly these\n                    // (not media the creative itself paused). Clear the tag on already-paused media.\n                    if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-autopause','1'); }\n                    else { m.removeAttribute('data-evmeto-autopause'); }\n                  } catch(e){}\n                });\n              } catch(e){}\n            })();\n        "

        /**
         * Rewinds media held by the guard or tagged by the pause script and resets every document
         * animation to its start.
         */
        private const val REWIND_MEDIA_SCRIPT =
            "(function(){\n  try {\n    var sel = '[data-evmeto-prerender-play],[data-evmeto-prerender-autoplay],[data-evmeto-autopause]';\n    document.querySelectorAll(sel).forEach(function(m){\n      try { if (m.currentTime > 0) { m.currentTime = 0; } } catch(e){}\n    });\n    if (document.getAnimations) {\n      document.getAnimations().forEach(function(a){\n        try { a.currentTime = 0; } catch(e){}\n      });\n    }\n  } catch(e){}\n})();"

        /**
         * Plays only media tagged by the pause script and removes the tag; rejected play promises
         * are swallowed.
         */
        private const val RESUME_MEDIA_SCRIPT =
            "\n            (function(){\n              try {\n                document.querySelectorAll('video[data-evmeto-autopause=\"1\"],audio[data-evmeto-autopause=\"1\"]').forEach(function(m){\n                  try { m.removeAttribute('data-evmeto-autopause'); var p = m.play(); if (p && p.catch) p.catch(function(){}); } catch(e){}\n                });\n              } catch(e){}\n            })();\n        "

        /**
         * Disconnects the guard observer, restores autoplay on elements it disabled, clears the
         * hold tags and plays those elements.
         */
        private const val RELEASE_AUTOPLAY_GUARD_SCRIPT =
            "(function(){\n  try {\n    if (window.__evmetoAutoplayGuard) {\n      try { window.__evmetoAutoplayGuard.disconnect(); } catch(e){}\n      window.__evmetoAutoplayGuard = null;\n    }\n    document.querySelectorAll('[data-evmeto-prerender-autoplay],[data-evmeto-prerender-play]').forEach(function(m){\n      try {\n        if (m.hasAttribute('data-evmeto-prerender-autoplay')) {\n          m.autoplay = true;\n          m.removeAttribute('data-evmeto-prerender-autoplay');\n        }\n        m.removeAttribute('data-evmeto-prerender-play');\n        var p = m.play(); if (p && p.catch) p.catch(function(){});\n      } catch(e){}\n    });\n  } catch(e){}\n})();"

        /**
         * Pauses and rewinds existing media, records what was autoplaying or playing in data
         * attributes, and watches for added media to hold it too; the observer is created only
         * once per window.
         */
        private const val AUTOPLAY_GUARD_SCRIPT =
            "(function(){\n  try {\n    if (!document.documentElement) return;\n    var hold = function(m){\n      try {\n        if (m.autoplay) { m.autoplay = false; m.setAttribute('data-evmeto-prerender-autoplay','1'); }\n        if (!m.paused) { m.pause(); m.setAttribute('data-evmeto-prerender-play','1'); }\n        // Rewind on the spot as well as at freeze time: this runs the moment the element\n        // is seen, so it claws back whatever the element managed to play before the guard\n        // could reach it. May throw while metadata is still loading \u2014 freeze retries.\n        if (m.currentTime > 0) { m.currentTime = 0; }\n      } catch(e){}\n    };\n    document.querySelectorAll('video,audio').forEach(hold);\n    if (!window.__evmetoAutoplayGuard) {\n      try {\n        var mo = new MutationObserver(function(muts){\n          muts.forEach(function(mu){\n            mu.addedNodes && mu.addedNodes.forEach(function(n){\n              if (!n) return;\n              if (n.tagName === 'VIDEO' || n.tagName === 'AUDIO') hold(n);\n              if (n.querySelectorAll) n.querySelectorAll('video,audio').forEach(hold);\n            });\n          });\n        });\n        mo.observe(document.documentElement, { childList: true, subtree: true });\n        window.__evmetoAutoplayGuard = mo;\n      } catch(e){}\n    }\n  } catch(e){}\n})();"

        /**
         * Maps message-handler calls on window.webkit.messageHandlers onto the injected
         * window.evmeto methods, including a haptic handler that defaults to the "medium" style.
         */
        private const val WEBKIT_SHIM_SCRIPT =
            "(function() {\n  if (!window.webkit) window.webkit = {};\n  if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};\n  window.webkit.messageHandlers.evmeto = {\n    postMessage: function(msg) {\n      if (typeof msg === 'string') {\n        if (msg === 'click') { window.evmeto && window.evmeto.click(); return; }\n        if (msg === 'close') { window.evmeto && window.evmeto.close(); return; }\n        return;\n      }\n      if (typeof msg === 'object' && msg && msg.action) {\n        var a = msg.action;\n        if (a === 'open' || a === 'openURL') {\n          // msg.url is ignored on purpose \u2014 the SDK opens adm.clicktrack.\n          window.evmeto && window.evmeto.open();\n        } else if (a === 'click') {\n          window.evmeto && window.evmeto.click();\n        } else if (a === 'loadLocalFile') {\n          window.evmeto && window.evmeto.loadLocalFile(msg.path || '');\n        } else if (a === 'haptic') {\n          window.evmeto && window.evmeto.haptic(msg.style || 'medium');\n        } else if (a === 'logInteractionToServer') {\n          window.evmeto && window.evmeto.logInteractionToServer(\n            msg.url || '', JSON.stringify(msg.interactionData || {})\n          );\n        } else if (a === 'close') {\n          // Reachable only through this shim: `close` and `useCustomClose` exist on the\n          // injected object but had no postMessage route, so a creative written against\n          // the iOS message-handler shape could not close itself on Android at all.\n          window.evmeto && window.evmeto.close();\n        } else if (a === 'useCustomClose') {\n          window.evmeto && window.evmeto.useCustomClose(!!msg.useCustomClose);\n        }\n      }\n    }\n  };\n  window.webkit.messageHandlers.hapticFeedback = {\n    postMessage: function(msg) {\n      var style = (msg && msg.style) ? msg.style : 'medium';\n      window.evmeto && window.evmeto.haptic(style);\n    }\n  };\n  // Legacy alias \u2014 older creatives hard-code `zarli`; same object reference.\n  window.webkit.messageHandlers.zarli = window.webkit.messageHandlers.evmeto;\n})();"

        /**
         * Wraps the native request method in a Promise API: the native call returns an id, the
         * resolver is stored under it, and __evmetoRequestResult settles and removes it; an empty
         * id rejects with destroyed.
         */
        private const val REQUEST_SHIM_SCRIPT =
            "(function() {\n  // Idempotent: the pre-83 fallback path can inject this twice for one document, and a\n  // reinstall would throw away the resolvers of everything still in flight.\n  if (window.__evmetoReq) return;\n  var target = window.evmeto;\n  if (!target) return;\n  // The injected object, whether or not the proxy went in \u2014 the native method has to be\n  // called with it as the receiver.\n  var host = window.__evmetoNative || target;\n  var nativeRequest = host.request;\n  if (typeof nativeRequest !== 'function') return;\n  var state = { pending: {} };\n  window.__evmetoReq = state;\n  window.__evmetoRequestResult = function(r) {\n    if (!r || !r.id) return;\n    var p = state.pending[r.id];\n    if (!p) return;   // unknown ticket: the page navigated, or a late duplicate\n    delete state.pending[r.id];\n    if (r.ok) p.res({ status: r.status, headers: r.headers || {}, body: r.body || '' });\n    else p.rej({ code: r.code, message: r.message });\n  };\n  function request(o) {\n    var payload;\n    try { payload = (typeof o === 'string') ? o : JSON.stringify(o || {}); }\n    catch (e) { return Promise.reject({ code: 'invalid_payload', message: String(e) }); }\n    var id;\n    try { id = nativeRequest.call(host, payload); }\n    catch (e) { return Promise.reject({ code: 'invalid_payload', message: String(e) }); }\n    if (!id) return Promise.reject({ code: 'destroyed', message: 'ad is gone' });\n    return new Promise(function(res, rej) { state.pending[id] = { res: res, rej: rej }; });\n  }\n  try { target.request = request; } catch (e) {}\n  window.__evmetoRequestPromise = (target.request === request);\n  window.evmetoRequest = request;\n})();"

        /** Use the host's size when known, otherwise the display's. */
        fun resolveViewport(context: Context, width: Int, height: Int): Pair<Int, Int> {
            if (width > 0 && height > 0) return width to height
            val metrics = context.resources.displayMetrics
            debugLog("prerender viewport unknown (${width}×$height) — falling back to the display (${metrics.widthPixels}×${metrics.heightPixels})")
            return metrics.widthPixels to metrics.heightPixels
        }

        // Diagnostic messages are not emitted.
        private fun debugLog(message: String) = Unit
    }
}
