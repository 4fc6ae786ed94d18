/*
 * Loads and shows a full-screen ad for one ad unit. load() resolves a user agent, then an
 * advertising id, and from them builds device and app context. It then posts a bid request, and a
 * usable bid stores the ad URL and bid data and sets isReady. show() passes that data to
 * EvmetoWebViewActivity as Intent extras and registers this instance, weakly, under a new session
 * id so the activity can call back through WebViewListener. Those callbacks send billing, profile,
 * click and timing reports from the stored context, and bid results reach the delegate through a
 * main-dispatcher scope.
 */
package ai.evmeto.android.sdk

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.ads.AdvertisingIdFetcher
import ai.evmeto.ads.ContentContext
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.WebViewListener

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import okhttp3.Call
import okhttp3.Response

/**
 * Each show() consumes the loaded ad by clearing isReady, so showing again needs another
 * successful load().
 */
class EvmetoInterstitialAd(private val adUnitId: String) : WebViewListener {

    /**
     * Receives load, show, click and close events; it is set to null in onWebViewClosed, so it
     * must be assigned again before reusing this instance.
     */
    var delegate: EvmetoInterstitialAdListener? = null

    /**
     * Sent as the impression floor only when above zero; zero or a negative value sends null. The
     * raw value still goes to the initial ad event.
     */
    var bidFloor: Double = 0.0

    /**
     * True only from an accepted bid response until the next load() or show(); it is set on the
     * main dispatcher together with the stored bid fields.
     */
    var isReady: Boolean = false
        private set

    // Bid/Ad State
    private var bidId: String? = null
    private var admUrl: Uri? = null
    private var billingPixelUrl: Uri? = null
    private var adObject: ai.evmeto.ads.AdObject? = null

    // Reporting & Context
    private var deviceInfo: ai.evmeto.ads.DeviceInfo? = null
    private var appInfo: ai.evmeto.ads.AppInfo? = null
    /**
     * Holds this fixed value until the advertising id is resolved; it then keys the profile update
     * sent when the ad is displayed.
     */
    private var requestId: String = "00000000-0000-0000-0000-000000000000"
    private var privacyInfo: ai.evmeto.ads.AdContext? = null
    private var contentInfo: ContentContext? = null

    // Timing
    private var loadStartTime: Date? = null
    /**
     * Set when a bid is accepted; it splits load time from render time in onWebViewFinishedLoad.
     */
    private var loadEndTime: Date? = null
    private var shownTime: Date? = null

    /**
     * Delegate callbacks from the bid path are launched here, so they run on the main dispatcher.
     * SupervisorJob stops one failed child from cancelling the scope, and closing the ad cancels
     * pending children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Lets the bid response carry fields the BidResponse model lacks without failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Both endpoints are built from EvmetoSDK.endpoint each time they are called.
     */
    private fun getBidEndpoint() = "${EvmetoSDK.endpoint}/bid"
    private fun getBillingEndpointBase() = "${EvmetoSDK.endpoint}/v1/billing"

    fun load() {
        // This failure reaches the delegate at once on the caller's thread, unlike later failures,
        // which go through the scope.
        if (!EvmetoSDK.isInitialized) {
            log("EvmetoSDK.initialize() must be called before loading ads.")
            delegate?.onAdFailedToLoad(this, ai.evmeto.ads.NotInitializedError("SDK not initialized"))
            return
        }

        // Readiness is cleared before the new request so a stale ad can't be shown while
        // reloading; earlier bid fields stay until they are replaced.
        isReady = false
        loadStartTime = Date()
        log("Loading ad for Unit ID: $adUnitId")

        // Each step continues from the previous callback: user agent, then advertising id, then
        // the bid request.
        AdvertisingIdFetcher.fetchUserAgent { userAgent ->
            onUserAgentResolved(userAgent)
        }
    }

    fun show(activity: Activity?) {
        if (activity == null) {
            log("No Activity to present the ad.")
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            log("Cannot show ad: Activity is finishing or already destroyed.")
            return
        }
        if (!isReady) {
            log("Attempted to show ad that is not ready.")
            return
        }

        val currentAdUrl = admUrl
        if (currentAdUrl == null) {
            log("Attempted to show ad but admURL is missing")
            return
        }

        // Cleared before the activity starts so a repeated call can't present the same ad twice.
        isReady = false
        // The session id keys the listener entry the activity uses to find this instance. The
        // WeakReference doesn't keep this ad alive, so the caller has to hold a reference while it
        // is shown.
        val sessionId = java.util.UUID.randomUUID().toString()

        // Register active instance for callbacks
        EvmetoWebViewActivity.listeners[sessionId] = WeakReference(this)

        // Context objects travel as JSON strings with the same Json configuration; null ones are
        // left out of the Intent.
        val intent = Intent(activity, EvmetoWebViewActivity::class.java).apply {
            putExtra("session_id", sessionId)
            putExtra("ad_unit_id", adUnitId)
            putExtra("ad_url", currentAdUrl.toString())

            // Encode context objects to JSON and pass as strings
            deviceInfo?.let {
                putExtra("device_json", json.encodeToString(ai.evmeto.ads.DeviceInfo.serializer(), it))
            }
            appInfo?.let {
                putExtra("app_json", json.encodeToString(ai.evmeto.ads.AppInfo.serializer(), it))
            }
            adObject?.let {
                putExtra("ad_object_json", json.encodeToString(ai.evmeto.ads.AdObject.serializer(), it))
            }

            // Pass raw Bid ID
            bidId?.let {
                putExtra("bid_id", it)
            }
        }

        activity.startActivity(intent)
    }

    // --- WebViewListener Implementation ---

    override fun onWebViewShown(activity: EvmetoWebViewActivity) {
        log("Ad view displayed for unit: $adUnitId")
        // Start of the visible-seconds count reported on click.
        shownTime = Date()
        delegate?.onAdShown(this)

        // 1. Fire Billing Pixel
        val pixelUrl = billingPixelUrl
        val device = deviceInfo
        val app = appInfo
        val adObj = adObject

        // A full billing report needs all four context objects, while privacy and content may be
        // null. If one is missing but the pixel URL exists, a plain GET is sent instead.
        if (pixelUrl != null && device != null && app != null && adObj != null) {
            ai.evmeto.ads.AdEventReporter.sendToUri(
                uri = pixelUrl,
                device = device,
                privacy = privacyInfo,
                content = contentInfo, app = app,
                adObject = adObj
            )
        } else if (pixelUrl != null) {
            log("Billing Pixel fired but missing context data. Using GET fallback.")
            ai.evmeto.ads.HttpSender.get(pixelUrl)
        }

        // 2. Profile Update
        adObj?.let {
            // Whole seconds since the epoch; for example, 1700000123456 ms becomes 1700000123.
            it.event_ts = System.currentTimeMillis() / 1000
            ai.evmeto.ads.AdEventReporter.sendProfileUpdate(requestId, it)
        }
    }

    override fun onWebViewClosed(activity: EvmetoWebViewActivity) {
        delegate?.onAdClosed(this)
        // Dropping the delegate means any callbacks that arrive later reach no listener.
        delegate = null
        // Cancel pending work
        scope.coroutineContext.cancelChildren()
    }

    override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?) {
        val currentBidId = bidId
        val device = deviceInfo
        val app = appInfo
        val adObj = adObject

        // The click report needs the bid id and every context object, but onAdClicked below fires
        // either way.
        if (currentBidId != null && device != null && app != null && adObj != null) {
            // Whole seconds since display, truncated: shown 2500 ms earlier gives 2. The value is
            // 0 if shownTime was never set.
            val visibleSeconds = shownTime?.let {
                val diff = Date().time - it.time
                (diff / 1000).toInt()
            } ?: 0

            // Use clickId from WebView if available, otherwise build a token from the bid and campaign
            val finalClickId = clickId ?: ai.evmeto.ads.AdEventReporter.buildBidToken(currentBidId, campaignsId = adObj.campaign_id)

            ai.evmeto.ads.AdEventReporter.sendBannerClick(
                bidId = currentBidId,
                clickId = finalClickId,
                visibleSeconds = visibleSeconds,
                mediaType = "interstitial_ad",
                format = "interstitial_ad",
                device = device,
                app = app,
                ad = adObj
            )
        }
        delegate?.onAdClicked(this)
    }

    override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) {
        val start = loadStartTime
        val loadEnd = loadEndTime
        val device = deviceInfo
        val app = appInfo
        val adObj = adObject

        // Metrics are skipped when any timestamp or context object is missing.
        if (start != null && loadEnd != null && device != null && app != null && adObj != null) {
            val now = Date()
            // If the bid was accepted 800 ms after start and the page finished 2300 ms after
            // start, load is 0.8 s, render is 1.5 s and total is 2.3 s.
            val loadTime = (loadEnd.time - start.time) / 1000.0
            val renderTime = (now.time - loadEnd.time) / 1000.0
            val totalTime = (now.time - start.time) / 1000.0

            ai.evmeto.ads.AdEventReporter.sendAdShowMetrics(
                loadTime = loadTime,
                renderTime = renderTime,
                totalTime = totalTime,
                adUnitId = adUnitId,
                device = device,
                app = app,
                ad = adObj,
                privacy = privacyInfo,
                content = contentInfo
            )
        }
    }

    // --- Internal Logic ---

    private fun onUserAgentResolved(userAgent: String) {
        ai.evmeto.ads.BackgroundTasks.fetchIfa { ifa ->
            onIfaResolved(userAgent, ifa)
        }
    }

    private fun onIfaResolved(userAgent: String, ifa: String) {
        val context = EvmetoSDK.appContext
        val appName = context.packageName
        // Falls back to "1.0" when the package has no versionName.
        val appVer = context.packageManager.getPackageInfo(appName, 0).versionName ?: "1.0"

        // From here on, requestId is the advertising id.
        requestId = ifa

        val device = ai.evmeto.ads.DeviceInfo(
            ifa = ifa,
            userAgent = userAgent,
            ip = "",
            platform = "Android",
            osVersion = Build.VERSION.RELEASE,
            makeModel = Build.MODEL,
            connection = NetworkMonitor.describeTransport(NetworkMonitor.capabilities)
        )

        // Copies the SDK-level content context into a new ContentContext with the same three
        // fields; it stays null when none is set.
        val content = EvmetoSDK.contentContext?.let {
            ai.evmeto.ads.ContentContext(it.seriesName, it.episodeNumber, it.url)
        }

        val app = ai.evmeto.ads.AppInfo(
            appName = appName,
            appVersion = appVer,
            netSdkVersion = EvmetoSDK.version,
            content = content
        )

        // Stored before the bid request, so show() and the WebView callbacks can report with this
        // context whatever the bid outcome.
        deviceInfo = device
        appInfo = app
        contentInfo = content

        sendBidRequest(device, app, content)
    }

    private fun sendBidRequest(device: ai.evmeto.ads.DeviceInfo, app: ai.evmeto.ads.AppInfo, content: ContentContext?) {

        // Only the email is carried into AdContext. It becomes the bid request's ext and is passed
        // along in later reports; it is null when no privacy context is set.
        val privacy = EvmetoSDK.privacyContext?.let { ai.evmeto.ads.AdContext(it.email) }

        // Update class property for reporting later
        privacyInfo = privacy

        // A new auction id for every request; it is separate from the session id used by show().
        val auctionId = java.util.UUID.randomUUID().toString()

        // A single interstitial impression with fixed id "1", tagged with this ad unit.
        val imp = ai.evmeto.ads.Impression(
            id = "1",
            tagid = adUnitId,
            interstitial = ai.evmeto.ads.Interstitial(),
            bidFloor = if (bidFloor > 0) bidFloor else null,
            ext = ai.evmeto.ads.AdFormat.INTERSTITIAL
        )

        val bidRequest = ai.evmeto.ads.BidRequest(
            id = auctionId,
            app = app,
            device = device,
            imp = listOf(imp),
            ext = privacy
        )

        // Fire Initial Info Event
        ai.evmeto.ads.AdEventReporter.sendAdEvent(bidFloor, adUnitId, device, app, privacy, content)

        // Exceptions thrown while encoding or starting the post reach the delegate here; transport
        // failures arrive through handleBidFailure instead.
        try {
            val jsonBody = json.encodeToString(ai.evmeto.ads.BidRequest.serializer(), bidRequest)
            log("BidRequest JSON: ${jsonBody.length} chars")

            val uri = Uri.parse(getBidEndpoint())
            if (uri != Uri.EMPTY) {
                val headers = mutableMapOf<String, String>()
                // The API key header is added only when a key is set.
                EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }

                log("Sending Bid Request")
                ai.evmeto.ads.HttpSender.post(uri, jsonBody, headers, { response ->
                    handleBidResponse(response)
                }, { call, e ->
                    handleBidFailure(call, e)
                })
            }
        } catch (e: Exception) {
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoInterstitialAd, e) }
        }
    }

    private fun handleBidResponse(response: Response) {
        // The body is read once as a string; a null or empty body is reported as EmptyResponse.
        val bodyString = response.body?.string()
        if (bodyString.isNullOrEmpty()) {
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoInterstitialAd, ai.evmeto.ads.EmptyResponse) }
            return
        }

        try {
            val bidResponse = json.decodeFromString<ai.evmeto.ads.BidResponse>(bodyString)
            // Only the first bid of the first seatbid is used; any other bids are ignored.
            val bid = bidResponse.seatbid?.firstOrNull()?.bid?.firstOrNull()
            val adm = bid?.adm

            if (bid != null && adm != null) {
                // Fields are written inside the main-dispatcher coroutine, so they change together
                // with isReady on the same thread as the delegate.
                scope.launch {
                    bidId = bid.id
                    admUrl = Uri.parse(adm)
                    // The billing target is the fixed billing endpoint, not a URL taken from the
                    // bid.
                    billingPixelUrl = Uri.parse(getBillingEndpointBase())
                    adObject = bid.ext
                    loadEndTime = Date()
                    isReady = true
                    delegate?.onAdLoaded(this@EvmetoInterstitialAd)
                }
            } else {
                // No seatbid, no bid or no adm all end as NoBidError.
                scope.launch { delegate?.onAdFailedToLoad(this@EvmetoInterstitialAd, ai.evmeto.ads.NoBidError) }
            }
        } catch (e: Exception) {
            // Decode errors are logged, then passed to the delegate as the exception itself.
            log("Decoding error: ${e.message}")
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoInterstitialAd, e) }
        }
    }

    private fun handleBidFailure(call: Call, e: IOException) {
        // Transport failures are logged, then passed to the delegate on the main dispatcher.
        log("Bid Request failed: ${e.message}")
        scope.launch { delegate?.onAdFailedToLoad(this@EvmetoInterstitialAd, e) }
    }
}
