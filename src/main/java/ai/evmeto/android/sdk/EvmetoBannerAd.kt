/*
 * Requests banner ads for one ad unit, downloads their images, shows them inside a host container
 * next to a player, and reports load, impression, click and metric events. load() checks SDK and
 * device conditions, then fetches the user agent and the advertising ID and hands both to
 * sendBidRequest, which posts the bid. processBidResponse and handleBidResponse turn the bids into
 * entries and download their images in parallel; once every download has finished, onBannerLoaded
 * is launched on the main scope. attach() stores the container and player and starts
 * BannerVisibilityLoop, which drives showBanner and onHideTriggered; detach() tears all of this
 * down. The device, app, privacy and content snapshots taken at request time are reused by every
 * later report.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdType
import ai.evmeto.ads.AdvertisingIdHelper
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.Banner
import ai.evmeto.ads.BannerAdEntry
import ai.evmeto.ads.BannerAdMarkup
import ai.evmeto.ads.BannerAdView
import ai.evmeto.ads.BannerAttachListener
import ai.evmeto.ads.BannerImageCallback
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.Content
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.HttpHelper
import ai.evmeto.ads.Impression
import ai.evmeto.ads.InternalError
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NoDataError
import ai.evmeto.ads.EvmetoRequests
import ai.evmeto.ads.PendingEntry
import ai.evmeto.ads.User
import ai.evmeto.ads.UserAgent
import ai.evmeto.android.sdk.Internal.extractRawBidsFlat

import ai.evmeto.ads.BannerAnimatorListener
import ai.evmeto.ads.BannerVisibilityLoop
import ai.evmeto.ads.ClipBoundsResetListener
import ai.evmeto.ads.HideBannerCoroutine
import ai.evmeto.ads.NotifyBannerLoadFailedJob
import ai.evmeto.ads.onBannerLoaded
import ai.evmeto.ads.showBannerBlock

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * One instance serves one ad unit ID and holds both the loaded entries and the on-screen state, so
 * a single object goes through load, attach, show, hide and detach.
 */
class EvmetoBannerAd(private val adUnitId: String) {

    // ---------------------------------------------------------------------------
    // Public state
    // ---------------------------------------------------------------------------

    var isReady: Boolean = false
        /**
         * Reset to false at the start of each load() and assigned elsewhere in the module;
         * attach() reads it to decide whether playback scheduling can start at once.
         */
        internal set

    // ---------------------------------------------------------------------------
    // Listener
    // ---------------------------------------------------------------------------

    var delegate: EvmetoBannerAdListener? = null

    /**
     * Sent in the impression only when it is above zero, so 0.0 or a negative value means no
     * floor; the load and impression reports always receive the raw value.
     */
    var bidFloor: Double = 0.0

    // ---------------------------------------------------------------------------
    // Private mutable state
    // ---------------------------------------------------------------------------

    internal val adEntries = mutableListOf<BannerAdEntry>()
    /**
     * The entry on screen now; click logging falls back to the first loaded entry when this is
     * null.
     */
    internal var currentEntry: BannerAdEntry? = null

    /**
     * These four snapshots are filled by sendBidRequest and reused by every report; a report that
     * needs one of them is skipped while it is null.
     */
    private var deviceInfo: DeviceInfo? = null
    private var appInfo: AppInfo? = null
    private var privacyInfo: User? = null
    private var contentContext: Content? = null

    /**
     * Advertising ID from the latest request, passed to updateUserProfile when an impression
     * fires.
     */
    private var lastAdId: String = ""
    /**
     * Stamped when load() starts; the latency and view-duration metrics are measured from it.
     */
    private var loadTime: Date? = null
    /**
     * Assigned outside this class body; trackImpression sends show metrics only once it is set.
     */
    internal var shownTime: Date? = null

    // Attached state
    internal var container: ViewGroup? = null
    private var player: EvmetoPlayerAdapter? = null
    /**
     * Guards attach() against a second call until detach() clears it.
     */
    internal var attached: Boolean = false
    internal var bannerView: BannerAdView? = null
    /**
     * Kept so that at most one BannerVisibilityLoop runs; it is cancelled before a restart and on
     * detach.
     */
    private var playbackJob: Job? = null
    internal var shown: Boolean = false
    internal var animatorSet: AnimatorSet? = null
    /**
     * A var because detach() cancels it and puts a fresh scope in its place; a cancelled scope
     * would silently refuse later launches from reportError, showBanner or onBannerLoaded.
     */
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // JSON
    private val json = Json { ignoreUnknownKeys = true }

    // ---------------------------------------------------------------------------
    // Load
    // ---------------------------------------------------------------------------

    fun load() {
        val sdk = EvmetoSDK
        // Errors found before any network work still reach the delegate through reportError, so
        // they are delivered on the main scope like every other failure.
        if (!sdk.isInitialized) {
            reportError(InternalError("SDK not initialized"))
            return
        }

        // Gate check: Chrome kernel version
        val kernel = sdk.chromeKernelMajorVersion
        // An unknown kernel version (null) passes the check; only a known major version below 116
        // is rejected.
        if (kernel != null && kernel < 116) { reportError(InternalError("Unsupported device")); return }
        if (sdk.isHuaweiDevice) { reportError(InternalError("Unsupported device")); return }

        // Marks the previous ads as not ready while the new request is in flight.
        isReady = false
        loadTime = Date()

        // Get UA, then the advertising ID
        UserAgent.requestUserAgent { ua ->
            AdvertisingIdHelper.getAdvertisingId { adid ->
                sendBidRequest(ua, adid)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Bid request
    // ---------------------------------------------------------------------------

    private fun sendBidRequest(ua: String, adid: String) {
        val context = EvmetoSDK.appContext
        val packageName = context.packageName
        // A null versionName is sent as "1.0".
        val versionName = context.packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"

        lastAdId = adid
        val osVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL
        val deviceType = "Android"
        // The connection type is read once, when the request is built.
        val network = NetworkMonitor.describeTransport(NetworkMonitor.networkCapabilities)

        // The IP field is sent empty.
        val di = DeviceInfo(
            adid = adid,
            ua = ua,
            ip = "",
            os = deviceType,
            osv = osVersion,
            model = deviceModel,
            connection = network
        )

        val sdkCtx = EvmetoSDK.contentContext
        // Content exists only when the SDK has a content context, and the same object goes into
        // AppInfo and into the reports.
        val cc = if (sdkCtx != null) Content(series_name = sdkCtx.seriesName, episode_number = sdkCtx.episodeNumber, url = sdkCtx.url) else null
        val ai = AppInfo(bundle = packageName, ver = versionName, sdkVer = EvmetoSDK.version, content = cc)

        deviceInfo = di
        appInfo = ai
        contentContext = cc

        // Each request gets a fresh UUID and carries a single impression with ID "1" and a 320x60
        // banner size.
        val bidRequest = BidRequest(
            id = UUID.randomUUID().toString(),
            app = ai,
            device = di,
            imp = listOf(
                Impression(
                    id = "1",
                    tagid = adUnitId,
                    banner = Banner(w = 320, h = 60),
                    bidfloor = if (bidFloor > 0) bidFloor else null,
                    ad_type = AdType.BANNER
                )
            ),
            user = run {
                val p = EvmetoSDK.privacyContext
                if (p != null) User(user_id = p.userId, hashed_email = p.email, is_paid_user = p.isPaidUser, age = p.age) else null
            }
        )
        // The privacy snapshot is taken from the request, so it is null when the SDK has no
        // privacy context.
        privacyInfo = bidRequest.user

        // Ad load report
        EvmetoRequests.reportAdLoad(bidFloor, adUnitId, deviceInfo!!, appInfo!!, privacyInfo, contentContext)

        try {
            val bidJson = json.encodeToString(BidRequest.serializer(), bidRequest)
            val endpoint = Uri.parse(getBidEndpoint())
            // A blank endpoint ends the request here without an error report.
            if (endpoint == Uri.EMPTY) return

            val headers = mutableMapOf<String, String>()
            // The API key header is added only when the SDK has a key.
            EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }

            // The response body is read as a string and handed to processBidResponse; network
            // failures go to reportError instead.
            HttpHelper.post(
                uri = endpoint,
                json = bidJson,
                headers = headers,
                onSuccess = { response: Response ->
                    processBidResponse(response.body?.string())
                },
                onFailure = { _: Call, e: IOException ->
                    reportError(e)
                }
            )
        } catch (e: Exception) {
            // Encoding or URI errors are turned into a delegate error instead of escaping load().
            reportError(e)
        }
    }

    // ---------------------------------------------------------------------------
    // Bid response processing
    // ---------------------------------------------------------------------------

    private fun processBidResponse(responseBody: String?) {
        // A null or empty body counts as no data, not as a parse error.
        if (responseBody.isNullOrEmpty()) {
            reportError(NoDataError.NO_DATA)
            return
        }

        try {
            // The body is parsed once into a tree, which is decoded into typed bids and also
            // flattened into raw bid JSON; the two lists are paired by position.
            val root = json.parseToJsonElement(responseBody)
            val bidResponse = json.decodeFromJsonElement(BidResponse.serializer(), root)
            handleBidResponse(bidResponse, extractRawBidsFlat(root))
        } catch (e: Exception) {
            reportError(e)
        }
    }

    private fun handleBidResponse(bidResponse: BidResponse, rawBids: List<JsonElement>) {
        // Bids from every seatbid are flattened in order; a missing seatbid or an empty total
        // means no bid.
        val bids = bidResponse.seatbid?.flatMap { it.bid }
        if (bids.isNullOrEmpty()) {
            reportError(NoBidError.NO_BID)
            return
        }

        val pending = ArrayList<PendingEntry>()
        // The index pairs each typed bid with its raw JSON in rawBids.
        bids.forEachIndexed { index, bid ->
            val admString = bid.adm
            // Bids without markup are skipped quietly.
            if (admString.isNullOrEmpty()) return@forEachIndexed
            // adm is itself a JSON string; if it fails to decode, only that bid is dropped.
            val adm: BannerAdMarkup = try {
                json.decodeFromString(BannerAdMarkup.serializer(), admString)
            } catch (e: Exception) { return@forEachIndexed }

            // Example: with no burl and bid_id "b1", the billing URL is the billing endpoint plus
            // "?bidid=b1&win=1"; when both are empty the entry has no billing URL.
            val bidId = bid.bid_id
            // Billing URL from the bid, else built from the bid ID
            val billingUrl = bid.burl?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                ?: bidId?.takeIf { it.isNotEmpty() }?.let { Uri.parse("${getBillingEndpoint()}?bidid=$it&win=1") }

            val adExt = bid.ext
            // An AdObject exists only when the bid has ext; missing IDs become empty strings, and
            // event_ts is in epoch seconds.
            val adObject = if (adExt != null) {
                AdObject(
                    creative_url = admString,
                    campaign_id = adExt.campaign_id ?: "",
                    advertiser_id = adExt.advertiser_id ?: "",
                    ad_group_id = adExt.ad_group_id ?: "",
                    event_ts = System.currentTimeMillis() / 1000,
                    ad_type = AdType.BANNER
                )
            } else null

            // A bid without a raw counterpart at the same index is dropped.
            val rawBid = rawBids.getOrNull(index) ?: return@forEachIndexed

            pending.add(PendingEntry(adm, admString, billingUrl, adObject, bidId, rawBid))
        }

        // If every bid was skipped, the failure is reported as no data rather than no bid.
        if (pending.isEmpty()) {
            reportError(NoDataError.NO_DATA)
            return
        }

        // Ad impression batch report
        val capturedDeviceInfo = deviceInfo
        val capturedAppInfo = appInfo
        // Both snapshots are set in sendBidRequest, so the batch report is normally sent.
        if (capturedDeviceInfo != null && capturedAppInfo != null) {
            // Only the raw JSON of the bids that were kept goes into the batch.
            val batchArray = JsonArray(pending.map { p -> p.rawBidJson })
            EvmetoRequests.reportAdImpression(
                bidFloor,
                bidResponse.response_id,
                adUnitId,
                capturedDeviceInfo,
                capturedAppInfo,
                batchArray,
                privacyInfo,
                contentContext
            )
        }

        // Clear entries and start the image downloads
        adEntries.clear()

        // Use a counter to know when all images have been loaded/attempted
        val remaining = AtomicInteger(pending.size)

        // Each entry gets its own client and an asynchronous download; entries are added in the
        // order their downloads finish, not in bid order.
        pending.forEach { p ->
            val client = OkHttpClient()
            // OkHttp's url() throws for a URL that is not http or https, and the try in
            // processBidResponse turns that into reportError.
            val request = Request.Builder().url(p.adm.image_url).build()
            val callback = BannerImageCallback { imageBitmap ->
                if (imageBitmap != null) {
                    // Download callbacks run on OkHttp worker threads and can overlap, so
                    // additions to the shared list are synchronized.
                    synchronized(adEntries) {
                        adEntries.add(
                            BannerAdEntry(
                                adm = p.adm,
                                bitmap = imageBitmap,
                                billingUri = p.billingUrl,
                                adObject = p.adObject,
                                bidId = p.bidId,
                                rawJson = p.rawBidJson
                            )
                        )
                    }
                }
                // When all images have been attempted, dispatch to main thread
                if (remaining.decrementAndGet() == 0) {
                    // Failed downloads still count down. Example: with 3 pending and 1 failing
                    // image, adEntries ends with 2 entries and onBannerLoaded is launched once, on
                    // the main scope, when the counter reaches 0.
                    scope.launch { onBannerLoaded(this@EvmetoBannerAd) }
                }
            }
            client.newCall(request).enqueue(callback)
        }
    }

    // ---------------------------------------------------------------------------
    // Playback scheduling
    // ---------------------------------------------------------------------------

    internal fun startPlaybackScheduling() {
        // Does nothing until attach() has supplied a player.
        val p = player ?: return
        playbackJob?.cancel()
        playbackJob = scope.launch { BannerVisibilityLoop(p, this@EvmetoBannerAd).run(this) }
    }

    // Parses "start,end" strings into pairs; malformed items are skipped
    internal fun parseWindows(windows: List<String>?): List<Pair<Long, Long>> {
        // Example: ["10, 20", "5", "a,3"] gives [(10, 20)]; a null list gives an empty list.
        if (windows == null) return emptyList()
        return windows.mapNotNull { window ->
            val parts = window.split(",")
            if (parts.size == 2) {
                val start = parts[0].trim().toLongOrNull()
                val end = parts[1].trim().toLongOrNull()
                if (start != null && end != null) start to end else null
            } else null
        }
    }

    internal fun showBanner(entry: BannerAdEntry) {
        // The state is set on the main scope before the block from showBannerBlock runs in this
        // coroutine, so that block sees the new entry.
        scope.launch {
            currentEntry = entry
            shown = true
            showBannerBlock(this@EvmetoBannerAd, entry)(this)
        }
    }

    internal fun onHideTriggered() {
        // shown is cleared before the hide coroutine runs.
        scope.launch {
            shown = false
            HideBannerCoroutine(this@EvmetoBannerAd).run()
        }
    }

    // ---------------------------------------------------------------------------
    // Attach / Detach
    // ---------------------------------------------------------------------------

    fun attach(container: ViewGroup, player: EvmetoPlayerAdapter) {
        // A second attach, even with another container, is ignored until detach() runs.
        if (attached) return
        this.container = container
        this.player = player
        this.attached = true

        // A lifecycle owner's onDestroy triggers detach; without an owner, view attach-state
        // events are handed to BannerAttachListener.
        val owner = container.findViewTreeLifecycleOwner()
        if (owner != null) {
            owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    detach()
                }
            })
        } else {
            container.addOnAttachStateChangeListener(BannerAttachListener(this))
        }

        // If ads are already ready, playback starts right away.
        if (isReady) {
            startPlaybackScheduling()
        }
    }

    /**
     * Stops playback and animation, releases the view and container references, then replaces the
     * scope; adEntries and isReady are left as they are.
     */
    fun detach() {
        playbackJob?.cancel()
        playbackJob = null
        currentEntry = null
        shown = false
        animatorSet?.cancel()
        animatorSet = null
        bannerView?.recycle()
        bannerView = null
        container?.removeAllViews()
        container = null
        player = null
        attached = false
        // Cancelling ends every coroutine launched here, and the new scope keeps later calls
        // working after a detach.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    // Position computed from adm when available
    @Suppress("unused")
    val positionGravity: String? get() = currentEntry?.adm?.position_gravity
    /**
     * Read from the current entry's markup, so these are null while nothing is shown.
     */
    @Suppress("unused")
    val positionOffsetYDp: Int? get() = currentEntry?.adm?.position_offset_y_dp

    // ---------------------------------------------------------------------------
    // Show banner on container
    // ---------------------------------------------------------------------------

    internal fun renderBanner(entry: BannerAdEntry) {
        val adm = entry.adm
        // With no container, nothing is rendered.
        val c = container ?: return

        // A running animation is cancelled before the view it animates is replaced.
        animatorSet?.cancel()
        animatorSet = null

        val context = c.context
        val view = BannerAdView(
            context,
            onClicked = { clickContext, clickedTarget -> handleClick(clickContext, clickedTarget) },
            onImpression = { trackImpression() },
            onClose = { onCloseClicked() },
            onDismissed = { url, ts -> trackEvent(url, ts) }
        )
        // The old view is recycled before the new one replaces it.
        bannerView?.recycle()
        bannerView = view

        c.removeAllViews()
        val density = c.resources.displayMetrics.density
        // Only "top", in any letter case, places the banner at the top; null or any other value
        // places it at the bottom.
        val isTop = adm.position_gravity?.lowercase() == "top"
        val gravity = (if (isTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.START
        // Example: an offset of 16 dp at density 2.5 gives 40 px; at the bottom the margin becomes
        // -40, so a positive offset moves the banner down in both placements.
        val offsetY = ((adm.position_offset_y_dp ?: 0) * density).toInt()
        // The size is fixed at 260x90 dp; at density 2 that is 520x180 px.
        val lp = FrameLayout.LayoutParams(
            (260 * density).toInt(),
            (90 * density).toInt(),
            gravity
        )
        if (isTop) {
            lp.topMargin = offsetY
        } else {
            lp.bottomMargin = -offsetY
        }

        // Starts invisible and clipped to zero width, so no frame shows the full banner before the
        // slide-in begins; the slide and fade start once the view is laid out.
        view.alpha = 0f
        view.clipBounds = Rect(0, 0, 0, lp.height)
        c.addView(view, lp)
        // Posting waits for layout, so animateIn reads the real width and height.
        view.post { animateIn(view) }

        view.bind(
            bitmap = entry.bitmap,
            title = adm.title,
            price = adm.price,
            discount = adm.original_price,
            ctaText = adm.cta_text,
            ctaUrl = adm.cta_url
        )
    }

    /**
     * Reveals the view from left to right by widening its clip rectangle from 0 to full width
     * while fading alpha from 0 to 1, both over 500 ms.
     */
    private fun animateIn(view: BannerAdView) {
        val slideW = view.width
        val slideH = view.height

        val slideAnimator = ValueAnimator.ofInt(0, slideW).setDuration(500).apply {
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { anim ->
                val slideProgress = anim.animatedValue as Int
                view.clipBounds = Rect(0, 0, slideProgress, slideH)
            }
        }

        slideAnimator.addListener(ClipBoundsResetListener(view))

        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            duration = 500
            interpolator = DecelerateInterpolator(2f)
        }

        // Stored so that renderBanner and detach can cancel it.
        animatorSet = AnimatorSet()
        animatorSet?.playTogether(slideAnimator, alphaAnimator)
        animatorSet?.addListener(BannerAnimatorListener(this, animatorSet!!))
        animatorSet?.start()
    }

    // ---------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------

    internal fun logBannerClick(clickContext: String, clickedTarget: String, enc: String? = null, clickType: String? = null, ctaResolvedUrl: String? = null) {
        // Uses the shown entry, or else the first loaded one, and returns when there is none.
        val entry = currentEntry ?: adEntries.firstOrNull() ?: return
        val bid = entry.bidId
        val di = deviceInfo
        val ai = appInfo
        val obj = entry.adObject
        val rawBidArray = JsonArray(listOf(entry.rawJson))
        // The click is not reported unless the bid ID, both snapshots and the AdObject are all
        // present.
        if (bid == null || di == null || ai == null || obj == null) return

        // Player position in whole seconds; for example 125400 ms gives 125.
        val pos = (player?.currentPositionMs ?: 0L) / 1000L
        // Without a given encoded ID, one is built from the bid ID and campaign ID.
        val resolvedEnc = enc ?: EvmetoRequests.encodeTrackingPayload(bid, obj.campaign_id)

        // An explicit clickType wins; otherwise it is classified from the resolved CTA URL, and it
        // stays null when neither exists.
        val effectiveClickType = clickType ?: ctaResolvedUrl?.let { EvmetoRequests.classifyStoreUrl(it) }

        EvmetoRequests.reportAdClick(
            bid,
            resolvedEnc,
            pos.toInt(),
            clickContext,
            clickedTarget,
            di,
            ai,
            rawBidArray,
            privacyInfo,
            effectiveClickType,
            ctaResolvedUrl
        )
    }

    // ---------------------------------------------------------------------------
    // Error helper
    // ---------------------------------------------------------------------------

    internal fun reportError(error: Throwable) {
        // Delegate callbacks run on the main scope in a fixed order: onError, then
        // onAdLoadFailedWithError, then the failure job.
        scope.launch {
            delegate?.onError(error)
            delegate?.onAdLoadFailedWithError(this@EvmetoBannerAd, error)
            NotifyBannerLoadFailedJob(this@EvmetoBannerAd, error).run()
        }
    }

    // ---------------------------------------------------------------------------
    // Banner view callbacks
    // ---------------------------------------------------------------------------

    private fun handleClick(clickContext: String, clickedTarget: String): String? {
        // Returns the encoded click ID to the banner view, or null when the entry lacks a bid ID
        // or campaign ID; the CTA URL comes from currentEntry only, without the fallback.
        val entry = currentEntry ?: adEntries.firstOrNull()
        val bidId = entry?.bidId
        val campaignId = entry?.adObject?.campaign_id
        val encodedClickId = if (bidId != null && campaignId != null) {
            EvmetoRequests.encodeTrackingPayload(bidId, campaignId)
        } else null
        val ctaUrl = currentEntry?.adm?.cta_url
        logBannerClick(clickContext, clickedTarget, encodedClickId, ctaResolvedUrl = ctaUrl)
        delegate?.onAdClicked(this)
        return encodedClickId
    }

    /**
     * Three independent steps each use the current entry: the billing event, the profile update
     * and the show metrics; the delegate is notified even when there is no entry.
     */
    private fun trackImpression() {
        currentEntry?.let { entry ->
            val uri = entry.billingUri
            val di = deviceInfo
            val ai = appInfo
            val rawBidArray = JsonArray(listOf(entry.rawJson))
            // The full event post needs both snapshots; otherwise the billing URI is only fetched
            // with GET when it has a scheme.
            if (uri != null && di != null && ai != null) {
                EvmetoRequests.postAdEvent(uri, di, ai, rawBidArray, privacyInfo, contentContext)
            } else if (uri != null && uri.scheme != null) {
                HttpHelper.get(uri)
            }
        }

        currentEntry?.let { entry ->
            entry.adObject?.event_ts = System.currentTimeMillis() / 1000
            val rawBidArray = JsonArray(listOf(entry.rawJson))
            EvmetoRequests.updateUserProfile(lastAdId, rawBidArray, privacyInfo)
        }

        currentEntry?.let { entry ->
            val load = loadTime
            val shown = shownTime
            val di = deviceInfo
            val ai = appInfo
            val obj = entry.adObject
            val rawBidArray = JsonArray(listOf(entry.rawJson))
            // Example: load at 0 s, shown at 2.5 s and impression at 4.0 s give latency 2.5, show
            // duration 1.5 and view duration 4.0.
            if (load != null && shown != null && di != null && ai != null && obj != null) {
                val now = Date()
                val latency = (shown.time - load.time) / 1000.0
                val showDuration = (now.time - shown.time) / 1000.0
                val viewDuration = (now.time - load.time) / 1000.0
                EvmetoRequests.postAdShowMetrics(latency, showDuration, viewDuration, adUnitId, di, ai, rawBidArray, privacyInfo, contentContext)
            }
        }

        delegate?.onAdImpression(this)
    }

    private fun onCloseClicked() {
        // The close is logged as a click of type "close" before the delegate is told, and detach
        // then removes the banner.
        logBannerClick("banner_ad", "close_button", clickType = "close")
        delegate?.onAdClosed(this)
        detach()
    }

    private fun trackEvent(url: String, timestampSec: Int) {
        // A dismiss event is reported as a click: the timestamp goes in the position field, the
        // URL serves as both context and resolved URL, and the type is "others".
        currentEntry?.let { entry ->
            val bid = entry.bidId
            val di = deviceInfo
            val ai = appInfo
            val obj = entry.adObject
            val rawBidArray = JsonArray(listOf(entry.rawJson))
            if (bid != null && di != null && ai != null && obj != null) {
                val encClickId = EvmetoRequests.encodeTrackingPayload(bid, obj.campaign_id)
                EvmetoRequests.reportAdClick(
                    bid,
                    encClickId,
                    timestampSec,
                    url,
                    "banner_ad",
                    di,
                    ai,
                    rawBidArray,
                    privacyInfo,
                    "others",
                    url
                )
            }
        }
    }

    internal companion object {
        /**
         * Both endpoints are built from EvmetoSDK.endpoint at call time; an endpoint E gives
         * "E/bid" and "E/v1/billing".
         */
        fun getBidEndpoint(): String = EvmetoSDK.endpoint + "/bid"
        fun getBillingEndpoint(): String = EvmetoSDK.endpoint + "/v1/billing"
    }
}
