/*
 * Loads a rewarded ad through a chain of callbacks and later presents it in a full-screen web
 * activity, reporting billing, click and timing events as that activity calls back. load() checks
 * SDK initialization, fetches the user agent, then the advertising id, and only then builds and
 * posts a bid request. The response's first bid is stored on the main dispatcher, which sets
 * isReady and notifies the delegate. show() consumes that readiness, registers this object weakly
 * under a fresh session id and starts the activity with the ad data as extras. The WebViewListener
 * callbacks read the fields filled during load to fire their events.
 */
package ai.evmeto.android.sdk

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.ads.AdContext
import ai.evmeto.ads.AdEventReporter
import ai.evmeto.ads.AdFormat
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdvertisingIdFetcher
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.ContentContext
import ai.evmeto.ads.ContentSegment
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.EmptyResponse
import ai.evmeto.ads.HttpSender
import ai.evmeto.ads.Impression
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NotInitializedError
import ai.evmeto.ads.UserAgentFetcher
import ai.evmeto.ads.WebViewListener

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build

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

import okhttp3.Call
import okhttp3.Response

/**
 * Pre-load rewarded video ad.
 *
 * Usage:
 *   val ad = EvmetoRewardedAd("u_10001")
 *   ad.delegate = object : EvmetoRewardedAdListener { ... }
 *   ad.load()
 *   // on onAdLoaded:
 *   ad.show(activity)
 */
class EvmetoRewardedAd(private val adUnitId: String) : WebViewListener {

    /** Bid floor sent with the bid request. Default: 0 (no floor). */
    var bidFloor: Double = 0.0

    /**
     * Load results are posted through scope on the main thread, except the not-initialized
     * failure, which is called directly on the caller's thread. It is cleared on close, so it must
     * be set again before the next load.
     */
    var delegate: EvmetoRewardedAdListener? = null

    /**
     * Becomes true only inside the main-thread coroutine after a bid with markup arrives. It is
     * reset at load start and again in show, so each successful load can be shown once.
     */
    var isReady: Boolean = false
        private set

    /**
     * Bid fields are filled by handleBidResponse and the device, app, privacy and content fields
     * by buildBidRequest. All are read by show and the listener callbacks, and none is cleared
     * after a show.
     */
    private var bidId: String? = null
    private var admUrl: Uri? = null
    private var billingPixelUrl: Uri? = null
    private var adMarkup: AdObject? = null
    private var deviceInfo: DeviceInfo? = null
    private var appInfo: AppInfo? = null
    private var advertisingId: String = "00000000-0000-0000-0000-000000000000"
    private var privacyInfo: AdContext? = null
    private var contentContext: ContentContext? = null
    /**
     * These timestamps feed the durations reported in onWebViewFinishedLoad and the click delay in
     * onWebViewClicked.
     */
    private var loadStartTime: Date? = null
    private var loadEndTime: Date? = null
    private var showTime: Date? = null

    /**
     * The SupervisorJob keeps one failing child from cancelling the scope, so cancelChildren on
     * close leaves it usable for a later load.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * ignoreUnknownKeys lets the bid response carry fields that BidResponse lacks; the same
     * instance encodes the intent extras.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load() {
        if (!EvmetoSDK.isInitialized) {
            delegate?.onAdFailedToLoad(this, NotInitializedError("SDK not initialized"))
            return
        }
        isReady = false
        loadStartTime = Date()
        // Starts the chain UserAgentFetcher, then AdvertisingIdFetcher, then buildBidRequest; each
        // step runs from the previous one's callback.
        UserAgentFetcher.get { ua -> onUserAgentReady(ua) }
    }

    fun show(activity: Activity?) {
        // An unusable activity or an unloaded ad returns silently, with no delegate callback and
        // isReady unchanged.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        if (!isReady) return

        val url = admUrl ?: return
        // Cleared before the activity starts, so a second show on the same load does nothing until
        // load succeeds again.
        isReady = false

        val sessionId = UUID.randomUUID().toString()
        // The activity finds its listener by this session id; the weak reference means a caller
        // that drops its reference to the ad may stop receiving callbacks.
        EvmetoWebViewActivity.listeners[sessionId] = WeakReference(this)
        val intent = Intent(activity, EvmetoWebViewActivity::class.java).apply {
            putExtra("session_id", sessionId)
            putExtra("ad_unit_id", adUnitId)
            putExtra("ad_url", url.toString())
            // Optional extras are added only when set and are JSON-encoded with the same
            // serializer used for the bid traffic.
            deviceInfo?.let { putExtra("device_json", json.encodeToString(it)) }
            appInfo?.let { putExtra("app_json", json.encodeToString(it)) }
            adMarkup?.let { putExtra("ad_object_json", json.encodeToString(it)) }
            bidId?.let { putExtra("bid_id", it) }
            putExtra("is_interactive", true)
        }
        activity.startActivity(intent)
    }

    // WebViewListener
    override fun onWebViewShown(activity: EvmetoWebViewActivity) {
        showTime = Date()
        delegate?.onAdShown(this)

        // Fire billing pixel
        val billingUrl = billingPixelUrl
        val device = deviceInfo
        val app = appInfo
        val adObj = adMarkup
        // The full billing event needs all four values; with only the URL a plain GET is sent, and
        // with no URL nothing is sent.
        if (billingUrl != null && device != null && app != null && adObj != null) {
            AdEventReporter.sendToUri(billingUrl, device, app, adObj, privacyInfo, contentContext)
        } else if (billingUrl != null) {
            HttpSender.GET(billingUrl)
        }

        // User profile update for the impression
        adMarkup?.let { ad ->
            ad.event_ts = System.currentTimeMillis() / 1000
            // event_ts is whole seconds (12,345 ms becomes 12) and is written into the stored
            // markup itself before the profile update.
            AdEventReporter.sendProfileUpdate(advertisingId, ad)
        }
    }

    /**
     * The reward is granted on every close. The delegate is then cleared and the scope's pending
     * work cancelled; the scope stays open for a later load.
     */
    override fun onWebViewClosed(activity: EvmetoWebViewActivity) {
        delegate?.onUserEarnedReward(this, EvmetoReward.standard)
        delegate?.onAdClosed(this)
        delegate = null
        // Cancels coroutines still pending in the scope, such as a load result not yet delivered,
        // while the scope itself stays active.
        scope.coroutineContext.cancelChildren()
    }

    override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?) {
        // Fire click pixel
        val bid = bidId
        val device = deviceInfo
        val app = appInfo
        val adObj = adMarkup
        // The click event needs all four values; the delegate is told of the click whether or not
        // it is sent.
        if (bid != null && device != null && app != null && adObj != null) {
            val showDate = showTime
            // Whole seconds since the ad was shown, truncated: 2,900 ms gives 2; 0 when no show
            // time is recorded.
            val clicktime = if (showDate != null)
                ((Date().time - showDate.time) / 1000).toInt() else 0
            // Without a click id, fall back to a token built from the bid and campaign.
            val resolvedClickId = clickId
                ?: AdEventReporter.buildBidToken(bid, adObj.campaign_id)
            AdEventReporter.sendBannerClick(
                bidId = bid,
                clickId = resolvedClickId,
                clicktime = clicktime,
                zoneId = "rewarded_ad",
                formatName = "rewarded_ad",
                deviceInfo = device,
                appInfo = app,
                adObject = adObj
            )
        }
        delegate?.onAdClicked(this)
    }

    override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) {
        val start = loadStartTime
        val end = loadEndTime
        val device = deviceInfo
        val app = appInfo
        val adObj = adMarkup
        // Example: start at 0 ms, bid stored at 1,200 ms and page loaded at 3,500 ms give ssp 1.2,
        // adLoad 2.3 and total 3.5 seconds.
        if (start != null && end != null && device != null && app != null && adObj != null) {
            val now = Date()
            val ssp = (end.time - start.time) / 1000.0
            val adLoad = (now.time - end.time) / 1000.0
            val total = (now.time - start.time) / 1000.0
            AdEventReporter.sendAdShowMetrics(
                sspLoadTime = ssp, adLoadTime = adLoad, totalTime = total,
                unitId = adUnitId,
                deviceInfo = device, appInfo = app, adObject = adObj,
                adContext = privacyInfo, contentContext = contentContext
            )
        }
    }

    /**
     * Second step of the load chain; the user agent is carried forward to the bid request.
     */
    private fun onUserAgentReady(userAgent: String) {
        AdvertisingIdFetcher.get { adIdfa -> onAdvertisingIdReady(userAgent, adIdfa) }
    }

    private fun onAdvertisingIdReady(userAgent: String, adIdfa: String) {
        buildBidRequest(userAgent, adIdfa)
    }

    private fun buildBidRequest(userAgent: String, adIdfa: String) {
        val context = EvmetoSDK.appContext
        val pkgName = context.packageName
        val pkgInfo = context.packageManager.getPackageInfo(pkgName, 0)
        // A null versionName falls back to "1.0".
        val appVersion = pkgInfo.versionName ?: "1.0"

        // Kept for the profile update sent when the ad is shown.
        advertisingId = adIdfa

        val device = DeviceInfo(
            device_maid = adIdfa,
            os_user_agent = userAgent,
            device_id = "",  // device_id not populated in bid request
            device_platform = "Android",
            device_model = Build.VERSION.RELEASE,
            device_type = Build.MODEL,
            network_type = NetworkMonitor.describeTransport(NetworkMonitor.capabilities)
        )

        val contentSdkContext = EvmetoSDK.contentContext
        // Null when the SDK has no content context, and stored as such.
        val content = contentSdkContext?.let { ContentContext(it.seriesName, it.episodeNumber, it.url) }
        val app = AppInfo(
            app_id = pkgName,
            app_name = appVersion,
            sdk_version = EvmetoSDK.version,
            content = content
        )

        this.deviceInfo = device
        this.appInfo = app
        this.contentContext = content

        val reqId = UUID.randomUUID().toString()
        // Without an SDK privacy context, the request and later events carry a null ad context.
        val adContext = EvmetoSDK.privacyContext?.let { AdContext(it.email) }
        privacyInfo = adContext

        // A single impression with id "1"; bidfloor is sent as null unless it is above zero, so
        // 0.0 or a negative value means no floor.
        val imp = Impression(
            imp_id = "1",
            placement_id = adUnitId,
            interstitial = null,
            content_segment = ContentSegment(),
            bidfloor = if (bidFloor > 0) bidFloor else null,
            ad_format = AdFormat.REWARDED
        )

        val bidRequest = BidRequest(
            req_id = reqId,
            app_info = app,
            device_info = device,
            imps = listOf(imp),
            ad_context = adContext
        )

        // Report the ad request
        AdEventReporter.sendAdEvent(bidFloor, unitId = adUnitId, deviceInfo = device, appInfo = app, adContext = adContext, contentContext = contentContext)

        // Encoding and sending are both inside the try, so a thrown exception reaches the delegate
        // through scope; when the parsed URI equals Uri.EMPTY no request is sent.
        try {
            val body = json.encodeToString(bidRequest)
            val bidUri = Uri.parse(bidUrl)
            if (bidUri != Uri.EMPTY) {
                val headers = mutableMapOf<String, String>()
                // The key header is added only when the SDK has an API key.
                EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }
                HttpSender.POST(bidUri, body, headers,
                    { response -> handleBidResponse(response) },
                    { call, e -> handleBidFailure(call, e) }
                )
            }
        } catch (e: Exception) {
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoRewardedAd, e) }
        }
    }

    private fun handleBidResponse(response: Response) {
        // A missing body counts as empty and ends in EmptyResponse.
        val responseBody = response.body?.string() ?: ""
        if (responseBody.isEmpty()) {
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoRewardedAd, EmptyResponse) }
            return
        }
        try {
            val bid = json.decodeFromString<BidResponse>(responseBody)
            // Only the first bid of the first seat is used, and it must carry markup to count as a
            // fill.
            val adm = bid.seatbid?.firstOrNull()?.bid?.firstOrNull()?.adm
            val firstBid = bid.seatbid?.firstOrNull()?.bid?.firstOrNull()
            if (firstBid == null || adm == null) {
                scope.launch { delegate?.onAdFailedToLoad(this@EvmetoRewardedAd, NoBidError) }
            } else {
                // The fields and isReady are written inside a main-thread coroutine, so show and
                // the listener callbacks on the main thread read them together.
                scope.launch {
                    loadEndTime = Date()
                    bidId = bid.id
                    admUrl = Uri.parse(adm)
                    // The billing URL appends the response id to the billing base, so id "abc"
                    // gives the base followed by "/abc".
                    billingPixelUrl = Uri.parse("$billingEndpointBase/${bid.id}")
                    adMarkup = firstBid.ext
                    isReady = true
                    delegate?.onAdLoaded(this@EvmetoRewardedAd)
                }
            }
        } catch (e: Exception) {
            scope.launch { delegate?.onAdFailedToLoad(this@EvmetoRewardedAd, e) }
        }
    }

    private fun handleBidFailure(call: Call, e: IOException) {
        // Network failures from the POST are forwarded to the delegate on the main thread.
        scope.launch { delegate?.onAdFailedToLoad(this@EvmetoRewardedAd, e) }
    }

    /**
     * Both getters read EvmetoSDK.endpoint on every use, so an endpoint change applies to the next
     * request.
     */
    private val bidUrl: String get() = "${EvmetoSDK.endpoint}/bid"
    private val billingEndpointBase: String get() = "${EvmetoSDK.endpoint}/v1/billing"
}
