/*
 * Loads and presents a full-screen interstitial along two paths that share one delegate. On the
 * web-view path, load() fetches a user agent and then an advertising id, builds a one-impression
 * BidRequest from device, app, content and privacy data, and posts it. The first bid's adm becomes
 * the page URL, and the result is handed to handler classes on the main-thread scope. show()
 * passes the captured state to EvmetoWebViewActivity as intent extras and registers this instance
 * under a session id, so the activity's shown, click, finished-load and close callbacks can report
 * events using the stored bid, device and app data. On the native path, load(listener) and show()
 * forward to a FullscreenAdDelegate, and show() uses that path only when no web-view ad is ready.
 */
package ai.evmeto.android.sdk

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.android.sdk.Internal.extractRawBidsFlat
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdType
import ai.evmeto.ads.AdvertisingIdHelper
import ai.evmeto.ads.App
import ai.evmeto.ads.BidDetails
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.ClosedHandler
import ai.evmeto.ads.Content
import ai.evmeto.ads.Device
import ai.evmeto.ads.HttpHelper
import ai.evmeto.ads.Impression
import ai.evmeto.ads.Interstitial
import ai.evmeto.ads.InternalError
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NoDataError
import ai.evmeto.ads.EvmetoRequests
import ai.evmeto.ads.FullscreenAdDelegate
import ai.evmeto.ads.User
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.WebViewEventListener

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

import okhttp3.Response

/**
 * Full-screen interstitial ad.
 *
 * Usage:
 * ```kotlin
 * val ad = EvmetoInterstitialAd("your-ad-unit-id")
 * ad.delegate = this
 * ad.load()
 *
 * // Once the ad has loaded:
 * ad.show(this)
 * ```
 *
 * That is the web-view path: the bid's adm is a page (or zip bundle) URL shown in
 * EvmetoWebViewActivity. `load(listener)` takes the native full-screen path instead: an OpenRTB
 * request for [adSize] and [creativeTypes], rendered in the full-screen host; `show(activity)`
 * shows whichever path holds the loaded ad, and [destroy] discards it.
 */
class EvmetoInterstitialAd(
    internal val adUnitId: String,
    bidFloor: Double = 0.0,
    adSize: EvmetoAdSize? = null,
    creativeTypes: Set<CreativeType> = emptySet()
) : WebViewEventListener {

    companion object {
        /**
         * Read on each access, so changes to EvmetoSDK.endpoint apply to the next request.
         */
        private val bidEndpoint: String
            get() = "${EvmetoSDK.endpoint}/bid"
    }

    /**
     * Rebuilt from EvmetoSDK.endpoint on every read, so an endpoint of E yields E/v1/billing;
     * nothing in this class reads it.
     */
    internal val billingEndpointBase: String
        get() = "${EvmetoSDK.endpoint}/v1/billing"

    // Delegate
    var delegate: EvmetoInterstitialAdListener? = null

    // Config
    var bidFloor: Double = bidFloor

    /**
     * True when either path holds an ad: the web-view flag or the native host's own readiness.
     */
    val isReady: Boolean
        get() = ready || core.isReady

    /** The native full-screen path (load(listener)). */
    private val core = FullscreenAdDelegate(adUnitId, AdFormat.INTERSTITIAL, bidFloor, adSize, creativeTypes)

    // Internal state
    private var requestId: String = ""
    /**
     * Request context captured by requestBid and reused later by the show, click, close and
     * metrics reports; each load overwrites it.
     */
    internal var device: Device? = null
    internal var app: App? = null
    internal var privacyInfo: User? = null
    internal var contentContext: Content? = null
    /**
     * Cleared by load(), show() and destroy(), so a loaded web-view ad can be presented at most
     * once before another load.
     */
    internal var ready = false
    internal var bidId: String? = null
    internal var admUrl: Uri? = null
    internal var billingPixelUrl: Uri? = null
    internal var adObject: AdObject? = null
    /**
     * Holds at most the first raw bid, wrapped as a one-element array; the reporting callbacks
     * skip their work while it is null.
     */
    internal var bidsRawJson: JsonArray? = null
    private var loadStartTime: Date? = null
    /**
     * Pairs with loadStartTime to time the load; this class only reads it, in
     * onWebViewFinishedLoad.
     */
    internal var loadEndTime: Date? = null
    private var shownTime: Date? = null

    /**
     * Main dispatcher so load results and delegate calls run on the UI thread; SupervisorJob keeps
     * one failed child from cancelling the scope, which onWebViewClosed relies on when it cancels
     * only children.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding; the same
     * instance encodes the intent extras the activity reads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Load an interstitial ad.
     * Delegate callbacks fire when the ad is ready or if loading fails.
     */
    fun load() {
        // Fails through the delegate at once rather than sending a request without SDK
        // configuration.
        if (!EvmetoSDK.isInitialized) {
            Log.e("Evmeto", "EvmetoSDK.initialize() must be called before loading ads.")
            delegate?.onAdFailedToLoad(this, InternalError("SDK not initialized"))
            return
        }

        // Cleared before the new request so isReady and show() cannot present the previous ad
        // while this load is in flight.
        ready = false
        // A bid without ext or raw bids must not report with the previous ad's.
        adObject = null; bidsRawJson = null
        loadStartTime = Date()

        Log.d("Evmeto", "Loading ad for Unit ID: $adUnitId")
        // Asynchronous chain: user agent, then advertising id, then requestBid; load() returns
        // before any of it completes.
        UserAgent.requestUserAgent { ua -> fetchAdvertisingId(ua) }
    }

    /**
     * Fetch the next ad on the native full-screen path. [listener] receives the load result.
     */
    fun load(listener: EvmetoInterstitialAdListener?) {
        // The listener replaces delegate, so the shown and closed callbacks from show() reach it
        // too; passing null drops all callbacks.
        delegate = listener
        // Copies the current bidFloor, since core only received the constructor value.
        core.bidFloor = bidFloor
        core.load(
            onLoaded = { listener?.onAdLoaded(this) },
            onFailed = { error -> listener?.onAdFailedToLoad(this, error) }
        )
    }

    /**
     * Show the ad in a full-screen WebView activity.
     * Call this once [isReady] is true.
     */
    fun show(activity: Activity?) {
        // An ad loaded with load(listener) is presented by the native full-screen host.
        if (!ready && core.isReady) {
            // No reward callback is passed for an interstitial; the close is routed through
            // ClosedHandler with this instance.
            core.show(activity, onShown = { delegate?.onAdShown(this) }, onClosed = ClosedHandler(this), onRewardEarned = null)
            return
        }
        if (activity == null) {
            Log.e("Evmeto", "No Activity to present the ad.")
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            Log.e("Evmeto", "Cannot show ad: Activity is finishing or already destroyed.")
            return
        }

        // Checked after the activity guards, so a bad activity does not consume the ready ad.
        if (!ready) {
            Log.e("Evmeto", "Attempted to show ad that is not ready.")
            return
        }

        val urlToLoad = admUrl
        if (urlToLoad == null) {
            Log.e("Evmeto", "Attempted to show ad but admURL is missing")
            return
        }

        // Cleared before launching, so a second show() call logs "not ready" instead of opening
        // the same ad twice.
        ready = false

        // A fresh session id links the activity back to this instance; the weak reference keeps
        // the listener map from holding the ad alive.
        val sessionId = UUID.randomUUID().toString()
        EvmetoWebViewActivity.listeners[sessionId] = WeakReference(this)

        val intent = Intent(activity, EvmetoWebViewActivity::class.java).apply {
            putExtra("session_id", sessionId)
            putExtra("ad_unit_id", adUnitId)
            putExtra("ad_url", urlToLoad.toString())

            // Optional extras are added only when present; each is JSON-encoded with the same Json
            // instance.
            device?.let { d ->
                putExtra("device_json", json.encodeToString(d))
            }
            app?.let { a ->
                putExtra("app_json", json.encodeToString(a))
            }
            adObject?.let { ao ->
                putExtra("ad_object_json", json.encodeToString(ao))
            }
            bidsRawJson?.let { br ->
                putExtra("bids_raw_json", json.encodeToString<JsonElement>(br))
            }
            bidId?.let { bid ->
                putExtra("bid_id", bid)
            }
        }

        activity.startActivity(intent)
    }

    /**
     * Discard the loaded ad and drop the listener.
     */
    fun destroy() {
        // Clears readiness on both paths and drops the delegate, so no further callbacks reach the
        // caller.
        ready = false
        core.destroy()
        delegate = null
    }

    internal fun handleClosed() {
        // The delegate is captured and cleared before the callback, so a listener that calls
        // load(listener) inside onAdClosed keeps its new registration.
        val closedListener = delegate
        delegate = null
        closedListener?.onAdClosed(this)
    }

    // ─── Bid Request ────────────────────────────────────────────────────────

    private fun fetchAdvertisingId(ua: String) {
        fun startRequest(adid: String) { requestBid(ua, adid) }
        AdvertisingIdHelper.getAdvertisingId { adid -> startRequest(adid) }
    }

    private fun requestBid(ua: String, adid: String) {
        val ctx = EvmetoSDK.appContext
        val packageName = ctx.packageName
        // Falls back to "1.0" when the package declares no versionName.
        val versionName = ctx.packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"

        // The advertising id doubles as the request id later passed to updateUserProfile.
        this.requestId = adid

        val deviceInfo = Device(
            adid = adid,
            ua = ua,
            ip = "",
            os = "Android",
            osv = Build.VERSION.RELEASE,
            model = Build.MODEL,
            connection = NetworkMonitor.describeTransport(NetworkMonitor.networkCapabilities)
        )
        this.device = deviceInfo

        // Content is sent only when the SDK holds a content context; otherwise it is null in both
        // the request and the reports.
        val sdkContext = EvmetoSDK.contentContext
        val contentCtx = sdkContext?.let { sc ->
            Content(
                series_name = sc.seriesName,
                episode_number = sc.episodeNumber,
                url = sc.url
            )
        }

        val appPayload = App(
            bundle = packageName,
            ver = versionName,
            sdkVer = EvmetoSDK.version,
            content = contentCtx
        )
        this.app = appPayload
        this.contentContext = contentCtx

        // A single impression with id "1"; bidfloor is omitted unless positive, e.g. the default
        // 0.0 sends null while 0.5 sends 0.5.
        val bidRequest = BidRequest(
            id = UUID.randomUUID().toString(),
            app = appPayload,
            device = deviceInfo,
            imp = listOf(Impression(
                id = "1",
                tagid = adUnitId,
                interstitial = Interstitial(),
                null,
                bidfloor = if (bidFloor > 0) bidFloor else null,
                ad_type = AdType.INTERSTITIAL
            )),
            user = run {
                // The user object exists only when the SDK has a privacy context; it is also kept
                // for the later event reports.
                val sdkPrivacy = EvmetoSDK.privacyContext
                sdkPrivacy?.let { pc ->
                    User(
                        user_id = pc.userId,
                        hashed_email = pc.email,
                        is_paid_user = pc.isPaidUser,
                        age = pc.age
                    )
                }
            }
        )
        this.privacyInfo = bidRequest.user

        // Reported before the bid is sent, so the load is counted even when the request later
        // fails.
        EvmetoRequests.reportAdLoad(
            bidFloor,
            adUnitId,
            device = deviceInfo,
            app = appPayload,
            bidRequest.user,
            contentCtx
        )

        // Encoding or posting errors raised here are routed to handleLoadFailed on the scope
        // rather than thrown to the caller.
        try {
            val jsonBody = json.encodeToString(bidRequest)
            Log.d("Evmeto", "BidRequest JSON: ${jsonBody.length} chars")

            val url = Uri.parse(bidEndpoint)
            if (url == Uri.EMPTY) return
            val headers = mutableMapOf<String, String>()
            // The API key header is added only when EvmetoSDK.apiKey is set.
            EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }
            Log.d("Evmeto", "Sending Bid Request")
            HttpHelper.post(
                uri = url,
                json = jsonBody,
                headers = headers,
                onSuccess = { response -> handleBidResponse(response) },
                onFailure = { _, e -> handleBidFailure(e) }
            )
        } catch (e: Exception) {
            scope.launch { handleLoadFailed(e) }
        }
    }

    private fun handleBidResponse(response: Response) {
        // The body can be read only once, so it is read here and reused as a string.
        val bodyStr = response.body?.string()
        if (bodyStr == null || bodyStr.isEmpty()) {
            scope.launch { handleLoadFailed(NoDataError.NO_DATA) }
            return
        }

        try {
            // Parsed once into a tree, which is used for both the typed decode and the raw-bid
            // extraction, so the raw bid keeps fields that BidResponse does not model.
            val rootElement = json.parseToJsonElement(bodyStr)
            val bidResponse = json.decodeFromJsonElement<BidResponse>(rootElement)

            val rawBids = extractRawBidsFlat(rootElement)
            // When no raw bid is found, bidsRawJson stays null from load(), and the later reports
            // are skipped.
            if (rawBids.isNotEmpty()) {
                bidsRawJson = JsonArray(listOf(rawBids[0]))
            }

            // Only the first bid of the first seat is used; an empty seatbid or a bid without adm
            // ends in NO_BID.
            val pricingBid = bidResponse.seatbid?.firstOrNull()?.bid?.firstOrNull()
            val adUrl = pricingBid?.adm

            if (pricingBid == null || adUrl == null) {
                scope.launch { handleLoadFailed(NoBidError.NO_BID) }
                return
            }

            scope.launch { handleBidLoaded(pricingBid, adUrl, bidResponse) }
        } catch (e: Exception) {
            Log.d("Evmeto", "Decoding error: ${e.message}")
            scope.launch { handleLoadFailed(e) }
        }
    }

    private fun handleBidFailure(e: IOException) {
        Log.d("Evmeto", "Bid Request failed: ${e.message}")
        scope.launch { handleLoadFailed(e) }
    }

    private fun handleLoadFailed(error: Throwable) {
        Log.d("Evmeto", "Load Failed: ${error.message}")
        // Dropped on failure so reports after a failed load do not carry stale content data.
        contentContext = null
        ai.evmeto.ads.LoadFailedHandler(this, error).handle()
    }

    private fun handleBidLoaded(bid: BidDetails, adUrl: String, response: BidResponse) {
        // The bid's adm is the page URL. The handler stores the bid state, marks the ad ready,
        // notifies the delegate and reports the valid response.
        Log.d("Evmeto", "Ad prepared for Unit ID: $adUnitId")
        ai.evmeto.ads.BidLoadedHandler(this, bid, adUrl, response).handle()
    }

    // ─── WebViewEventListener Callbacks ─────────────────────────────────────

    override fun onWebViewShown(activity: EvmetoWebViewActivity) {
        Log.d("Evmeto", "Ad view displayed for unit: $adUnitId")
        // Start of display, used for the whole-second durations in the click and close reports.
        shownTime = Date()
        delegate?.onAdShown(this)

        val urlForPost = billingPixelUrl
        val deviceForPost = device
        val appForPost = app
        val bidsForPost = bidsRawJson

        // A full POST is sent only when the pixel URL and all three context values exist; with
        // just the URL, a plain GET fires the pixel.
        if (urlForPost != null && deviceForPost != null &&
            appForPost != null && bidsForPost != null) {
            EvmetoRequests.postAdEvent(
                urlForPost,
                device = deviceForPost,
                app = appForPost,
                bidsForPost,
                privacyInfo,
                contentContext
            )
        } else if (urlForPost != null) {
            Log.d("Evmeto", "Billing Pixel fired but missing context data. Using GET fallback.")
            HttpHelper.get(urlForPost)
        }

        val bidsForProfile = bidsRawJson
        if (bidsForProfile == null) {
            return
        }

        // Unix seconds, truncated, e.g. 5999 ms gives 5.
        adObject?.event_ts = System.currentTimeMillis() / 1000

        EvmetoRequests.updateUserProfile(
            requestId,
            bidsForProfile,
            privacyInfo
        )
    }

    override fun onWebViewClosed(activity: EvmetoWebViewActivity) {
        val bid = bidId
        val dev = device
        val ap = app
        val adObj = adObject
        val bidsJson = bidsRawJson

        // The close is reported as a click event named "close" only when all five values exist;
        // the delegate is notified either way.
        if (bid != null && dev != null && ap != null && adObj != null && bidsJson != null) {
            // Whole seconds since shown, truncated, e.g. 7.9 s gives 7; 0 if onWebViewShown never
            // ran.
            val displayDuration = shownTime?.let { ((Date().time - it.time) / 1000L).toInt() } ?: 0
            val encodedID = EvmetoRequests.encodeTrackingPayload(bid, adObj.campaign_id)

            EvmetoRequests.reportAdClick(
                bidId = bid,
                encodedID,
                displayDuration,
                "interstitial_ad",
                "close_button",
                device = dev,
                app = ap,
                bidsJson,
                privacyInfo,
                "close",
                null
            )
        }

        delegate?.onAdClosed(this)

        // After close the delegate is dropped and the scope's pending work cancelled. The scope
        // stays open, so a later load() on this instance runs (its results reach the delegate
        // set then).
        delegate = null
        scope.coroutineContext.cancelChildren()
    }

    override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?, clickEvent: String?, targetUrl: String?) {
        val bid = bidId
        val dev = device
        val ap = app
        val adObj = adObject
        val bidsJson = bidsRawJson

        if (bid != null && dev != null && ap != null && adObj != null && bidsJson != null) {
            val displayDuration = shownTime?.let { ((Date().time - it.time) / 1000L).toInt() } ?: 0
            // A click id supplied by the page wins; otherwise an id is encoded from the bid and
            // campaign.
            val encodedID = clickId ?: EvmetoRequests.encodeTrackingPayload(bid, adObj.campaign_id)
            // The page's event name wins; otherwise the target URL is classified, and with neither
            // the event is null.
            val event = clickEvent ?: targetUrl?.let { EvmetoRequests.classifyStoreUrl(it) }

            EvmetoRequests.reportAdClick(
                bidId = bid,
                encodedID,
                displayDuration,
                "interstitial_ad",
                "interstitial_ad",
                device = dev,
                app = ap,
                bidsJson,
                privacyInfo,
                event,
                targetUrl
            )
        }

        delegate?.onAdClicked(this)
    }

    override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) {
        val loadStart = loadStartTime
        val loadEnd = loadEndTime
        val dev = device
        val ap = app
        val bidsJson = bidsRawJson

        // Metrics are sent only when both timestamps and all context values exist.
        if (loadStart == null || loadEnd == null || dev == null || ap == null || bidsJson == null) {
            return
        }

        val now = Date()
        // All three values are in seconds, e.g. end 1.2 s and now 3.0 s after start give
        // estimation 1.2, prerender 1.8 and total 3.0.
        val estimationDur = (loadEnd.time - loadStart.time) / 1000.0
        val prerenderDur = (now.time - loadEnd.time) / 1000.0
        val durationToRender = (now.time - loadStart.time) / 1000.0

        EvmetoRequests.postAdShowMetrics(
            estimationDur,
            prerenderDur,
            durationToRender,
            adUnitId = adUnitId,
            device = dev,
            app = ap,
            bidsJson,
            privacyInfo,
            contentContext
        )
    }
}
