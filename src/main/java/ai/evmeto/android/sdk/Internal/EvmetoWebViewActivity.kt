/*
 * Shows a full-screen WebView ad and decides when its native close button appears. onCreate reads
 * intent extras (session id, ad URL, device, app and ad JSON, close-button mode, countdown) and
 * picks one of three close-button modes. It then calls load(), which fetches a user agent and
 * either loads the URL or downloads a .zip bundle through BundleDownloadCallback. Page script
 * reaches the activity through a bridge registered as "evmeto", and a polyfill, once injected,
 * maps webkit-style message handlers onto that bridge; the handle* methods then open URLs, post
 * metrics, load bundle files, give haptic feedback or close. A safe-guard timer and a countdown
 * timer share the main-thread handler; onPause stops both and onResume restarts them with the time
 * left. Listeners in the companion map, keyed by session id, are told when the ad is shown and
 * when it is closed.
 */
package ai.evmeto.android.sdk.Internal

import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.ads.ActivityWebViewClient
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BackPressCallback
import ai.evmeto.ads.BundleDownloadCallback
import ai.evmeto.ads.CloseButtonBehavior
import ai.evmeto.ads.CountdownRunnable
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.HttpHelper
import ai.evmeto.ads.EvmetoRequests
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.WebViewBridge
import ai.evmeto.ads.WebViewEventListener

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipInputStream

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * setupWebView turns JavaScript on for the creative and for the bridge, and this annotation
 * suppresses the lint warning about that.
 */
@SuppressLint("SetJavaScriptEnabled")
class EvmetoWebViewActivity : AppCompatActivity() {

    /**
     * Shared by every instance and keyed by sessionId. The weak references keep this map from
     * holding listeners alive; a collected listener yields null from get() and is skipped through
     * the ?. calls.
     */
    companion object {
        @JvmField
        val listeners = mutableMapOf<String, WeakReference<WebViewEventListener>>()
    }

    /**
     * Created in setupWebView during onCreate. handleClose, onResume, onPause and onDestroy check
     * isInitialized before they use it.
     */
    internal lateinit var webView: WebView
    internal lateinit var closeButton: View
    /**
     * Set to false by loadInteractive. While it is true, resumeTimersIfNeeded restarts the
     * safe-guard in any close-button mode.
     */
    internal var isUsingCustomClose = false
    /**
     * Bound to the main looper, so the safe-guard, the countdown and the delayed retry all run on
     * the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    
    private var safeGuardRunnable: Runnable? = null
    /**
     * Total safe-guard budget in milliseconds, which is 90 seconds.
     */
    private val safeGuardDuration = 90000L
    /**
     * Milliseconds left before the close button is forced. stopSafeGuardTimer lowers it by the
     * time that has run, and loadInteractive resets it to the full budget.
     */
    private var safeGuardRemainingTime = safeGuardDuration
    /**
     * A value of 0 means no safe-guard run is being measured, so a second stop subtracts nothing.
     */
    private var safeGuardStartTime: Long = 0
    
    /**
     * Root directory against which handleLoadLocalFile resolves relative paths; while it is null,
     * every local-file request is refused.
     */
    internal var currentAdBundlePath: String? = null

    private var closeButtonBehavior: CloseButtonBehavior = CloseButtonBehavior.STANDARD
    /**
     * Countdown length in milliseconds, taken from a seconds extra in onCreate.
     */
    private var countdownDuration = 0L
    private var countdownRunnable: Runnable? = null
    /**
     * Set to the full duration each time startCountdownTimer runs. resumeTimersIfNeeded restarts
     * the countdown only while this is above 0.
     */
    internal var countdownRemainingTime = 0L
    internal var countdownStartTime: Long = 0

    /**
     * Together with maxRetries, this allows at most one automatic reload after a network error. It
     * is reset to 0 in onCreate and in loadInteractive.
     */
    private var retryCount = 0
    private val maxRetries = 1
    /**
     * URL from the intent; the delayed retry in handleLoadError reloads it.
     */
    private var originalUrl: String? = null

    // Interaction tracking
    private var deviceInfo: DeviceInfo? = null
    private var appInfo: AppInfo? = null
    internal var adObject: AdObject? = null
    /**
     * Raw bids JSON from the intent, attached as "ad_object" to logged metrics.
     */
    private var bidsRawJson: JsonElement? = null
    internal var bidId: String? = null
    /**
     * Click id used once by handleOpenURL and then cleared.
     */
    internal var lastClickId: String? = null
    internal var sessionId: String = ""
    /**
     * When true (the default), http and https links open through a plain ACTION_VIEW intent rather
     * than Custom Tabs.
     */
    private var useDefaultBrowser = true

    private fun setupWebView() {
        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                // Fixes text zoom at 100 percent so the system font scale does not resize the
                // creative.
                textZoom = 100
                // Lets creative media play without a tap.
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                allowContentAccess = true
            }
            setBackgroundColor(Color.BLACK)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webViewClient = ActivityWebViewClient(this@EvmetoWebViewActivity, this)
            // The name "evmeto" matches the window.evmeto object that the polyfill calls.
            addJavascriptInterface(WebViewBridge(this@EvmetoWebViewActivity), "evmeto")
        }
    }

    private fun setupCloseButton() {
        closeButton = TextView(this).apply {
            text = "✕"
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // 16 dp turned into pixels; at density 3 that gives a 48 px radius.
                cornerRadius = 16 * resources.displayMetrics.density
                setColor(Color.parseColor("#99000000"))
            }
            background = drawable
            // Every tap goes through handleClose, the same path the bridge close uses.
            setOnClickListener { handleClose() }
        }
    }

    /**
     * Stops any running instance first, so only one runnable is ever posted and the elapsed time
     * is deducted. Example: 90000 ms budget, paused after 30000 ms, so 60000 ms is left and
     * resuming posts the runnable for 60000 ms.
     */
    internal fun startSafeGuardTimer() {
        stopSafeGuardTimer()
        // A used-up budget, including a negative value left after stopSafeGuardTimer, shows the
        // button at once instead of posting a delay.
        if (safeGuardRemainingTime <= 0) {
            forceShowCloseButton()
            return
        }
        safeGuardStartTime = SystemClock.elapsedRealtime()
        safeGuardRunnable = Runnable {
            "Safe-Guard Timer fired! Creative failed to close. Forcing native close button."
            forceShowCloseButton()
        }
        handler.postDelayed(safeGuardRunnable!!, safeGuardRemainingTime)
    }

    internal fun stopSafeGuardTimer() {
        if (safeGuardStartTime > 0) {
            // Time since the last start, deducted so that pausing and resuming do not reset the
            // budget.
            val elapsed = SystemClock.elapsedRealtime() - safeGuardStartTime
            safeGuardRemainingTime -= elapsed
        }
        safeGuardRunnable?.let { handler.removeCallbacks(it) }
        safeGuardRunnable = null
        safeGuardStartTime = 0
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can use it. Alpha is also set to 1 so the
     * button is fully opaque whatever alpha it had before.
     */
    internal fun forceShowCloseButton() {
        runOnUiThread {
            closeButton.visibility = View.VISIBLE
            closeButton.alpha = 1.0f
        }
    }

    internal fun handleLoadError(error: WebResourceError?) {
        // A null error counts as code 0, which is not in the retried set.
        val code = error?.errorCode ?: 0
        // Only timeout, DNS, connection and proxy-auth errors are retried, and only while
        // retryCount is below maxRetries (1). Any other error is left as it is.
        if ((code == WebViewClient.ERROR_TIMEOUT || code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT || code == WebViewClient.ERROR_PROXY_AUTHENTICATION) && retryCount < maxRetries) {
            retryCount++
            "Retrying WebView load (Attempt $retryCount/$maxRetries)..."
            // After one second, reloads originalUrl with the stored device, app, ad and bid data.
            // If originalUrl is null, nothing happens.
            handler.postDelayed({ originalUrl?.let { load(it, deviceInfo, appInfo, adObject, bidId) } }, 1000)
        }
    }

    private fun startCountdownTimer(duration: Long) {
        stopCountdownTimer()
        // A zero or negative duration skips the timer; for example, a countdown extra of 0 shows
        // the close button immediately.
        if (duration <= 0) {
            forceShowCloseButton()
            return
        }
        countdownRemainingTime = duration
        countdownStartTime = SystemClock.elapsedRealtime()
        countdownRunnable = CountdownRunnable(this)
        // The first tick comes one second after the start, and CountdownRunnable takes over from
        // there.
        handler.postDelayed(countdownRunnable!!, 1000)
    }

    /**
     * Unlike stopSafeGuardTimer, this does not change countdownRemainingTime, so a resume starts
     * from the last value stored there.
     */
    private fun stopCountdownTimer() {
        countdownRunnable?.let { handler.removeCallbacks(it) }
        countdownRunnable = null
        countdownStartTime = 0
    }

    /**
     * Stops and detaches the WebView, stops the safe-guard and notifies the session listener
     * before finish(). finish() then leads to onPause and onDestroy, which stop the countdown and
     * release the WebView.
     */
    internal fun handleClose() {
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.onPause()
            (webView.parent as? ViewGroup)?.removeView(webView)
        }
        stopSafeGuardTimer()
        listeners[sessionId]?.get()?.onWebViewClosed(this)
        finish()
    }

    private fun downloadAndUnzip(url: String, userAgent: String?) {
        // Builds a new client on each call. enqueue runs the request off the main thread, and
        // BundleDownloadCallback handles the response or the failure.
        val client = OkHttpClient()
        val requestBuilder = Request.Builder().url(url)
        if (userAgent != null) requestBuilder.header("User-Agent", userAgent)
        client.newCall(requestBuilder.build()).enqueue(BundleDownloadCallback(this))
    }

    /**
     * use closes the ZipInputStream and, with it, the inputStream that was passed in, so the
     * caller must not reuse that stream.
     */
    internal fun unzip(inputStream: InputStream, targetDir: File) {
        ZipInputStream(inputStream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDir, entry.name)
                
                // Zip Slip Protection: Ensure the extracted file stays within targetDir
                if (!file.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                    "Zip Slip detected: ${entry.name}. Skipping entry."
                    // Moves past the rejected entry without writing anything.
                    zip.closeEntry()
                    entry = zip.nextEntry
                    continue
                }

                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are created here because a file entry can come before its
                    // directory entry, or have no directory entry at all.
                    file.parentFile?.mkdirs()
                    // copyTo reads only the bytes of the current entry. An existing file with the
                    // same name is overwritten.
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    internal fun handleHaptic(style: String) {
        // The decor view is used, so feedback works without the bridge naming any particular view.
        val view = window.decorView
        // CONFIRM, REJECT and GESTURE_START need API 30 (R). Older devices get only three coarse
        // styles. For example, "Success" becomes CONFIRM on API 30 and VIRTUAL_KEY below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val hapticConstant = when (style.lowercase()) {
                "light"     -> HapticFeedbackConstants.KEYBOARD_TAP
                "medium"    -> HapticFeedbackConstants.VIRTUAL_KEY
                "heavy"     -> HapticFeedbackConstants.LONG_PRESS
                "success"   -> HapticFeedbackConstants.CONFIRM
                "warning"   -> HapticFeedbackConstants.GESTURE_START
                "error"     -> HapticFeedbackConstants.REJECT
                "selection" -> HapticFeedbackConstants.CLOCK_TICK
                else        -> HapticFeedbackConstants.VIRTUAL_KEY
            }
            view.performHapticFeedback(hapticConstant)
        } else {
            when(style.lowercase()) {
                "light" -> view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                "heavy" -> view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                else -> view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
        }
    }

    internal fun handleOpenURL(url: String) {
        try {
            var clickId = lastClickId
            // When no click id was stored, one is built from bidId and the ad's campaign_id. If
            // either is missing, the URL stays unchanged.
            if (clickId == null && bidId != null) {
                adObject?.campaign_id?.let { campaignId ->
                    clickId = EvmetoRequests.encodeTrackingPayload(bidId!!, campaignId)
                }
            }
            lastClickId = null  // one-shot: consume it so the next open does not reuse it
            val resolvedUrl = if (clickId != null) {
                EvmetoRequests.appendClickId(url, clickId!!)
            } else {
                url
            }
            val uri = resolvedUrl.toUri()
            // A URL without a scheme gives "" and, like mailto: or any other non-web scheme, goes
            // to the plain ACTION_VIEW intent below.
            val scheme = uri.scheme?.lowercase() ?: ""
            
            if (scheme != "http" && scheme != "https") {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            }
            
            // Custom Tabs are used only when useDefaultBrowser is false and a browser on the
            // device supports them.
            if (useDefaultBrowser) {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else if (CustomTabsClient.getPackageName(this, null) == null) {
                // No browser offers Custom Tabs: the SDK's own in-app browser shows the page.
                startActivity(Intent(this, EvmetoBrowserActivity::class.java).setData(uri))
            } else {
                CustomTabsIntent.Builder().build().launchUrl(this, uri)
            }
            // Stops the safe-guard once the user has left for the link. If an exception is thrown,
            // the catch skips this, nothing opens and the timer keeps running.
            stopSafeGuardTimer()
        } catch (e: Exception) {
            "Failed to open URL: $url"
        }
    }
    
    internal fun handleLogMetrics(url: String, interactionDataJson: String) {
        val uri = url.toUri()
        // A URL without a host is dropped and nothing is posted.
        val host = uri.host ?: return
        // With no endpoint configured, this is "" and only the fixed host below can match.
        val endpointHost = EvmetoSDK.endpoint?.toUri()?.host ?: ""
        // The URL is posted to only when its host matches the SDK endpoint host or the fixed host,
        // ignoring case.
        if (!host.equals(endpointHost, ignoreCase = true) && !host.equals("bidding.adsdk.example", ignoreCase = true)) {
            "logInteractionToServer target URL is not trusted."
            return
        }
        
        val json = Json { ignoreUnknownKeys = true }
        var finalMetricsJson = interactionDataJson
        try {
            // The page's data is the base. The device, app, ad_object, bid_id and click_id keys
            // that follow overwrite any page values with the same names.
            val baseObj = json.decodeFromString<JsonObject>(interactionDataJson).toMutableMap()
            deviceInfo?.let { baseObj["device"] = json.encodeToJsonElement(DeviceInfo.serializer(), it) }
            appInfo?.let { baseObj["app"] = json.encodeToJsonElement(AppInfo.serializer(), it) }
            bidsRawJson?.let { baseObj["ad_object"] = it }
            bidId?.let { baseObj["bid_id"] = JsonPrimitive(it) }
            val interactClickId = bidId?.let { bid -> adObject?.campaign_id?.let { EvmetoRequests.encodeTrackingPayload(bid, it) } }
            if (interactClickId != null) baseObj["click_id"] = JsonPrimitive(interactClickId)
            // If the page JSON does not parse, the catch leaves finalMetricsJson as the original
            // string, which is sent without the added fields.
            finalMetricsJson = json.encodeToString(JsonObject.serializer(), JsonObject(baseObj))
        } catch (e: Exception) {
            "Failed to merge metrics data: ${e.message}"
        }
        // The X-API-Key header is sent only when an API key is set; otherwise no headers are sent.
        val headers: Map<String, String> = EvmetoSDK.apiKey?.let { mapOf("X-API-Key" to it) } ?: emptyMap()
        HttpHelper.post(uri, finalMetricsJson, headers)
    }
    
    /**
     * Defines window.webkit.messageHandlers.zarli and hapticFeedback, so pages that post
     * webkit-style messages reach the evmeto bridge. Plain strings, objects with only
     * useCustomClose, and objects with an action field are each handled. Actions it does not know
     * are dropped.
     */
    internal fun injectBridgePolyfill() {
        val polyfill = """(function() {
  if (!window.webkit) window.webkit = {};
  if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};

  window.webkit.messageHandlers.zarli = {
    postMessage: function(msg) {
      // 1. Plain string messages
      if (typeof msg === 'string') {
        if (msg === 'close')     { window.evmeto && window.evmeto.close(); return; }
        if (msg === 'click')     { window.evmeto && window.evmeto.click(); return; }
        if (msg === 'nextStage') { window.evmeto && window.evmeto.nextStage(); return; }
        return;
      }
      // 2. Object without action field (actual frontend format)
      if (typeof msg === 'object' && msg.useCustomClose !== undefined && !msg.action) {
        window.evmeto && window.evmeto.useCustomClose(msg.useCustomClose);
        return;
      }
      // 3. Object with action field (iOS standard format)
      if (typeof msg === 'object' && msg.action) {
        var a = msg.action;
        if (a === 'useCustomClose') {
          window.evmeto && window.evmeto.useCustomClose(msg.useCustomClose);
        } else if (a === 'open' || a === 'openURL') {
          window.evmeto && window.evmeto.open(msg.url || '');
        } else if (a === 'logInteractionToServer') {
          window.evmeto && window.evmeto.logInteractionToServer(
            msg.url || '', JSON.stringify(msg.interactionData || {})
          );
        } else if (a === 'loadLocalFile') {
          window.evmeto && window.evmeto.loadLocalFile(msg.path || '');
        } else if (a === 'haptic') {
          window.evmeto && window.evmeto.haptic(msg.style || 'medium');
        } else if (a === 'close') {
          window.evmeto && window.evmeto.close();
        } else if (a === 'click') {
          window.evmeto && window.evmeto.click();
        }
        // openAppStore, shopifycheckoutsheetkit -> silently ignored
      }
    }
  };

  // hapticFeedback separate handler (used by haptics.js)
  window.webkit.messageHandlers.hapticFeedback = {
    postMessage: function(msg) {
      var style = (msg && msg.style) ? msg.style : 'medium';
      window.evmeto && window.evmeto.haptic(style);
    }
  };
})();""".trimIndent()
        // Runs in the page that is loaded at the time; the null callback discards the result.
        webView.evaluateJavascript(polyfill, null)
    }
    
    internal fun handleLoadLocalFile(path: String) {
        val bundlePath = currentAdBundlePath
        if (bundlePath == null) {
            "Cannot load local file: Bundle path is missing"
            return
        }
        // path is taken as relative to the bundle root, for example "assets/next.html".
        val file = File(bundlePath, path)
        
        // Path Traversal Protection
        try {
            // Canonical paths resolve ".." and links before the prefix check. Adding the separator
            // also rejects a sibling folder whose name starts with the bundle folder's name.
            val bundleDir = File(bundlePath).canonicalPath
            val targetFile = file.canonicalPath
            if (!targetFile.startsWith(bundleDir + File.separator)) {
                "Security Block: Attempted path traversal to $path"
                return
            }
        } catch (e: Exception) {
            "Security Check failed: ${e.message}"
            return
        }

        if (file.exists()) {
            // WebView calls must be made on the UI thread, so the load is posted there.
            runOnUiThread { webView.loadUrl("file://${file.absolutePath}") }
        } else {
            "Local file not found: $path"
        }
    }

    /**
     * Restarts whichever timer should be running while the close button is hidden.
     * COUNTDOWN: only if time remains in [countdownRemainingTime].
     * INTERACTIVE or custom close: restart the safe-guard with whatever slice of [safeGuardDuration] is left.
     */
    private fun resumeTimersIfNeeded() {
        // A button already showing means neither timer is needed.
        if (closeButton.visibility == View.VISIBLE) return
        when {
            closeButtonBehavior == CloseButtonBehavior.COUNTDOWN && countdownRemainingTime > 0 ->
                startCountdownTimer(countdownRemainingTime)
            closeButtonBehavior == CloseButtonBehavior.INTERACTIVE || isUsingCustomClose ->
                startSafeGuardTimer()
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BackPressCallback takes over the system back action for this activity.
        onBackPressedDispatcher.addCallback(this, BackPressCallback())

        val rootLayout = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Draws edge to edge; the insets listener below then adds the margins itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setupWebView()
        rootLayout.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setupCloseButton()
        
        val density = resources.displayMetrics.density
        val closeSize = (28 * density).toInt()
        val closeMargin = (12 * density).toInt()
        // Padding strip above and below the ad. At density 2, closeSize is 56 px, closeMargin is
        // 24 px and screenPadding is 112 px.
        val screenPadding = (56 * density).toInt()
        
        val closeParams = FrameLayout.LayoutParams(closeSize, closeSize).apply {
            gravity = Gravity.TOP or Gravity.END
            rightMargin = closeMargin
        }
        rootLayout.addView(closeButton, closeParams)

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Uses the larger of the bar inset and the cutout inset, so notched screens are
            // cleared too.
            val topInset = maxOf(sysInsets.top, cutoutInsets.top)
            val bottomInset = maxOf(sysInsets.bottom, cutoutInsets.bottom)
            (webView.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = topInset + screenPadding
                bottomMargin = bottomInset + screenPadding
            }.also { webView.layoutParams = it }
            (closeButton.layoutParams as FrameLayout.LayoutParams).apply {
                // Centers the button vertically in the top padding strip. For example, a 48 px
                // inset with 112 px padding and a 56 px button gives 48 + 28 = 76 px.
                topMargin = topInset + (screenPadding - closeSize) / 2
            }.also { closeButton.layoutParams = it }
            insets
        }

        setContentView(rootLayout)
        // Asks for a first insets pass so the margins are set before the first layout.
        ViewCompat.requestApplyInsets(rootLayout)

        val json = Json { ignoreUnknownKeys = true }
        // A missing extra gives "", which is still used as a listener key.
        val sessionId = intent.getStringExtra("session_id") ?: ""
        this.sessionId = sessionId
        useDefaultBrowser = intent.getBooleanExtra("use_default_browser", true)
        val url = intent.getStringExtra("ad_url")
        bidId = intent.getStringExtra("bid_id")
        
        val deviceJson = intent.getStringExtra("device_json")
        val appJson = intent.getStringExtra("app_json")
        val adObjJson = intent.getStringExtra("ad_object_json")
        val bidsJson = intent.getStringExtra("bids_raw_json")

        deviceInfo = deviceJson?.let { try { json.decodeFromString<DeviceInfo>(it) } catch (_: Exception) { null } }
        appInfo = appJson?.let { try { json.decodeFromString<AppInfo>(it) } catch (_: Exception) { null } }
        adObject = adObjJson?.let { try { 
            json.decodeFromString<AdObject>(it)
        } catch (_: Exception) { 
            null 
        } }
        bidsRawJson = bidsJson?.let { try { json.parseToJsonElement(it) } catch (_: Exception) { null } }

        val behaviorStr = intent.getStringExtra("close_button_behavior") ?: "standard"
        // The extra is in seconds; for example, 5 becomes 5000 ms.
        countdownDuration = intent.getLongExtra("countdown_duration", 0L) * 1000

        closeButtonBehavior = when (behaviorStr.lowercase()) {
            "countdown" -> {
                // Only the countdown mode fills in the remaining time here, so
                // resumeTimersIfNeeded sees a value above 0.
                countdownRemainingTime = countdownDuration
                CloseButtonBehavior.COUNTDOWN
            }
            "interactive" -> CloseButtonBehavior.INTERACTIVE
            else -> CloseButtonBehavior.STANDARD
        }

        // Either legacy flag turns STANDARD into INTERACTIVE, but it never overrides an explicit
        // countdown.
        if ((intent.getBooleanExtra("is_interactive", false) || 
             intent.getBooleanExtra("interactive_mode", false)) && 
             closeButtonBehavior == CloseButtonBehavior.STANDARD) {
            closeButtonBehavior = CloseButtonBehavior.INTERACTIVE
        }

        if (url != null) {
            originalUrl = url
            retryCount = 0
            when (closeButtonBehavior) {
                CloseButtonBehavior.STANDARD -> {
                    closeButton.visibility = View.VISIBLE
                    load(url, deviceInfo, appInfo, adObject, bidId)
                }
                CloseButtonBehavior.COUNTDOWN -> {
                    closeButton.visibility = View.GONE
                    startCountdownTimer(countdownDuration)
                    load(url, deviceInfo, appInfo, adObject, bidId)
                }
                CloseButtonBehavior.INTERACTIVE -> {
                    // loadInteractive hides the button and starts the safe-guard before it loads.
                    loadInteractive(url, deviceInfo, appInfo, adObject, bidId)
                }
            }
        } else {
            "WebViewActivity: ad_url is missing"
            finish()
        }
        // Runs even when a missing URL has just called finish().
        listeners[sessionId]?.get()?.onWebViewShown(this)
    }

    // Hides the close button and gives the creative 90 seconds before
    // forceShowCloseButton() makes the native close button appear.
    internal fun loadInteractive(url: String, device: DeviceInfo? = null, app: AppInfo? = null, adObject: AdObject? = null, bidId: String? = null) {
        "EvmetoAdUI: Starting INTERACTIVE flow"
        // Resets the custom-close flag, the retry count and the safe-guard budget on the UI thread
        // before the page starts.
        runOnUiThread {
            isUsingCustomClose = false
            retryCount = 0
            safeGuardRemainingTime = safeGuardDuration  // reset full 90s budget per interactive session
            closeButton.visibility = View.GONE
            startSafeGuardTimer()
        }
        // Called outside runOnUiThread; load posts its own UI work once the user agent arrives.
        load(url, device, app, adObject, bidId)
    }

    // Loads the URL with the fetched user agent; .zip bundles are downloaded and unzipped instead
    internal fun load(url: String, device: DeviceInfo? = null, app: AppInfo? = null, adObject: AdObject? = null, bidId: String? = null) {
        // Overwrites all four tracking fields, so omitted arguments clear them to null.
        this.deviceInfo = device
        this.appInfo = app
        this.adObject = adObject
        this.bidId = bidId
        // The callback may run on another thread, so the WebView work is posted to the UI thread.
        UserAgent.requestUserAgent { ua ->
            runOnUiThread {
                webView.settings.userAgentString = ua
                // Matches only when the whole URL string ends in ".zip", ignoring case. For
                // example, "bundle.zip?v=2" is loaded as a page.
                if (url.lowercase().endsWith(".zip")) {
                    "Detecting ZIP file. Downloading and unzipping..."
                    downloadAndUnzip(url, ua)
                } else {
                    "WebView loading URL: $url"
                    webView.loadUrl(url)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Undo the onPause()/pauseTimers() done in onPause so the creative keeps running.
        if (::webView.isInitialized) {
            webView.onResume()
            // resumeTimers acts on the process-wide JavaScript timers, not only on this WebView.
            webView.resumeTimers()
        }
        // Restart the timer that was paused in onPause.
        resumeTimersIfNeeded()
    }

    override fun onPause() {
        if (::webView.isInitialized) {
            webView.onPause()
            // pauseTimers stops JavaScript timers in every WebView of the process.
            webView.pauseTimers()
        }
        // Stopping the safe-guard here deducts the time that ran. The countdown keeps its last
        // stored remaining time for onResume.
        stopSafeGuardTimer()
        stopCountdownTimer()
        super.onPause()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            // pauseTimers() in onPause holds every WebView of the process, so the closing ad
            // releases it here.
            webView.resumeTimers()
            // Replacing the client means ActivityWebViewClient gets no more callbacks for this
            // activity.
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = null
            webView.stopLoading()
            webView.clearHistory()
            webView.removeAllViews()
            // destroy() is wrapped in try, so an exception there does not stop the timer and
            // listener cleanup below.
            try { webView.destroy() } catch (_: Exception) { }
        }
        stopSafeGuardTimer()
        stopCountdownTimer()
        // The listener is removed only when the activity is finishing, so a recreation for a
        // configuration change keeps its entry under the same session id.
        if (isFinishing) listeners.remove(sessionId)
        super.onDestroy()
    }
}
