/*
 * Requests a banner bid, downloads the creatives of the winning markups, and shows one over a
 * video player once playback has begun. load() checks SDK and device support, fetches the user
 * agent and then the advertising id, and calls requestBid. requestBid posts a BidRequest, and
 * processBid turns the response into candidates and downloads each image. When the last download
 * reports back, the ad becomes ready and a 500 ms polling loop starts, but only if attach() has
 * supplied a player. renderBanner and animateIn build and reveal the AdSlotView, whose callbacks
 * route clicks, impressions, closes and timed events to AdEventReporter. detach() tears this down
 * and replaces the coroutine scope.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdCandidate
import ai.evmeto.ads.AdContext
import ai.evmeto.ads.AdEventReporter
import ai.evmeto.ads.AdFormat
import ai.evmeto.ads.AdLoadError
import ai.evmeto.ads.AdMarkup
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdSlotView
import ai.evmeto.ads.AdvertisingIdFetcher
import ai.evmeto.ads.AnimatorSetListener
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BannerAdEntry
import ai.evmeto.ads.BannerAttachListener
import ai.evmeto.ads.BannerSize
import ai.evmeto.ads.Bid
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.BitmapCallback
import ai.evmeto.ads.ContentContext
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.EmptyResponse
import ai.evmeto.ads.HttpSender
import ai.evmeto.ads.Impression
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.SlotAnimationListener
import ai.evmeto.ads.UserAgentFetcher
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Display banner ad shown over a video player. During playback the banner slides in from the left
 * (animated clip bounds) while fading in.
 *
 * Usage:
 * ```kotlin
 * // EvmetoSDK.initialize() must be called before loading ads.
 * val banner = EvmetoBannerAd(adUnitId = "your_ad_unit_id")
 * banner.load()
 * banner.attach(container, player)
 * ```
 */

class EvmetoBannerAd(private val adUnitId: String) {
    /**
     * Receives load, failure, click, impression and close callbacks; load and failure callbacks
     * are posted through the main-thread scope.
     */
    var delegate: EvmetoBannerAdListener? = null

    /**
     * Sent as the impression bidfloor only when above zero, otherwise null; the raw value also
     * goes into the request and bid events.
     */
    var bidFloor: Double = 0.0

    /**
     * Cleared at the start of load() and set on the main scope once every image download has
     * reported back, whether or not any bitmap arrived.
     */
    var isReady = false
        private set


    /**
     * Written by download callbacks that may run off the main thread, so the callback and the
     * scheduler touch it under synchronized(adEntries); the scheduler only ever reads the first
     * entry.
     */
    private val adEntries = mutableListOf<BannerAdEntry>()
    /**
     * Entry on screen, set by showBanner and cleared by detach; impression, click and tracking
     * reports take their bid id and ad object from it.
     */
    internal var currentAd: BannerAdEntry? = null

    /**
     * These four context values are resolved once per request in requestBid and reused by every
     * later report; reports that need a null one are skipped.
     */
    internal var deviceInfo: DeviceInfo? = null
    internal var appInfo: AppInfo? = null
    internal var privacyInfo: AdContext? = null
    internal var contentInfo: ContentContext? = null
    internal var advertisingId: String = "00000000-0000-0000-0000-000000000000"
    /**
     * Together with loadedTime this yields the latencies in handleImpression: load latency runs
     * from load() until the last creative download finished.
     */
    internal var loadStartTime: Date? = null
    private var loadedTime: Date? = null


    /**
     * Set by attach and cleared by detach; renderBanner returns early without a container, and the
     * scheduler never starts without a player.
     */
    private var container: ViewGroup? = null
    private var player: EvmetoPlayerAdapter? = null
    /**
     * Guards attach against a second call until detach resets it.
     */
    private var attached = false
    private var bannerView: AdSlotView? = null
    private var playbackJob: Job? = null
    /**
     * True while a banner is on screen; the scheduler shows nothing while it is set.
     */
    private var active = false

    private var animatorSet: AnimatorSet? = null

    /**
     * A var because detach cancels it and installs a fresh one; the Main dispatcher keeps view
     * work and delegate calls on the UI thread, and SupervisorJob stops one failing child from
     * cancelling the rest.
     */
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val json = Json {
        // Lets bid responses and ad markup decode even when they carry fields the models do not
        // declare.
        ignoreUnknownKeys = true
    }

    /**
     * Builds device, app, content and privacy context, stores them for later reports, sends the
     * request event and posts the bid; a successful body goes to processBid, every failure to
     * reportError.
     */
    internal fun requestBid(userAgent: String, adId: String) {
        val context = EvmetoSDK.appContext
        val packageName = context.packageName
        // Falls back to "1.0" when the package reports no version name.
        val versionName = context.packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"

        this.advertisingId = adId

        val deviceInfo = DeviceInfo(
            ifa = adId,
            ua = userAgent,
            make = "",
            os = "Android",
            osv = Build.VERSION.RELEASE,
            model = Build.MODEL,
            connectionType = NetworkMonitor.describeTransport(NetworkMonitor.capabilities)
        )

        val sdkContent = EvmetoSDK.contentContext
        val contentInfo = sdkContent?.let {
            ContentContext(
                seriesName = it.seriesName,
                episodeNumber = it.episodeNumber,
                url = it.url
            )
        }

        val appInfo = AppInfo(
            name = packageName,
            version = versionName,
            sdkVersion = EvmetoSDK.version,
            content = contentInfo
        )

        this.deviceInfo = deviceInfo
        this.appInfo = appInfo
        this.contentInfo = contentInfo

        // Privacy context is attached only when the SDK holds one; otherwise the request carries
        // null.
        privacyInfo = EvmetoSDK.privacyContext?.let {
            AdContext(email = it.email)
        }

        // Exactly one impression, id "1", sized 320x60 and tagged with this ad unit.
        val bidReq = BidRequest(
            id = UUID.randomUUID().toString(),
            app = appInfo,
            device = deviceInfo,
            imp = listOf(
                Impression(
                    id = "1",
                    tagid = adUnitId,
                    banner = BannerSize(w = 320, h = 60),
                    bidfloor = if (bidFloor > 0) bidFloor else null,
                    format = AdFormat.BANNER
                )
            ),
            adContext = privacyInfo
        )

        // The request event goes out before the bid is posted, so it is recorded whatever the bid
        // outcome.
        AdEventReporter.sendAdEvent(
            bidFloor = bidFloor,
            adUnitId = adUnitId,
            deviceInfo = deviceInfo,
            appInfo = appInfo,
            privacyInfo = privacyInfo,
            contentInfo = contentInfo
        )

        try {
            val body = json.encodeToString(BidRequest.serializer(), bidReq)
            println("BannerAd: BidRequest JSON: ${body.length} chars")
            val url = Uri.parse(bidUrl())
            if (url != Uri.EMPTY) {
                val headers = mutableMapOf<String, String>()
                // The API key header is added only when the SDK has a key.
                EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }
                println("BannerAd: Sending Bid Request")
                HttpSender.post(
                    url = url,
                    json = body,
                    headers = headers,
                    onSuccess = { response ->
                        val data = response.body?.string()
                        if (!data.isNullOrEmpty()) {
                            // Catches both decoding failures and any exception thrown inside
                            // processBid, reporting either as a load failure.
                            try {
                                val resp = json.decodeFromString(BidResponse.serializer(), data)
                                processBid(resp)
                            } catch (e: Exception) {
                                println("BannerAd: Decoding error: ${e.message}")
                                reportError(e)
                            }
                        } else {
                            // A null or empty body is reported as EmptyResponse.
                            reportError(EmptyResponse)
                        }
                    },
                    onFailure = { _, e ->
                        println("BannerAd: Bid Request failed: ${e.message}")
                        reportError(e)
                    }
                )
            }
        } catch (e: Exception) {
            // Covers serialization errors and anything HttpSender.post throws synchronously.
            reportError(e)
        }
    }

    /**
     * Flattens bids from every seat; a null seatbid or no bids yields NoBidError. Bids with empty
     * adm or adm that does not parse as AdMarkup are dropped, and if none survive the result is
     * EmptyResponse.
     */
    private fun processBid(response: BidResponse) {
        val seatbid = response.seatbid
        var bids: List<Bid>?
        if (seatbid != null) {
            val all = mutableListOf<Bid>()
            for (x in seatbid) {
                all.addAll(x.bid)
            }
            bids = all
        } else {
            bids = null
        }
        if (bids != null && bids.isNotEmpty()) {
            val candidates = mutableListOf<AdCandidate>()

            for (bid in bids) {
                val adm = bid.adm
                if (!adm.isNullOrEmpty()) {
                    val markup = try {
                        json.decodeFromString(AdMarkup.serializer(), adm)
                    } catch (e: Exception) {
                        println("BannerAd: Failed to parse adm: ${e.message}")
                        continue
                    }

                    // Example: with burl empty and id "b7", the pixel becomes the SDK endpoint
                    // plus "/v1/billing?bidid=b7&win=1"; with neither, the pixel is null.
                    val id = bid.id
                    // Prefer the bid's own billing URL, otherwise build the win notice from the bid id
                    val bPixelUrl = bid.burl?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                        ?: id?.takeIf { it.isNotEmpty() }?.let { Uri.parse("${billingUrl()}?bidid=$it&win=1") }

                    val ext = bid.ext
                    // An ad object exists only when the bid has ext; missing ids become empty
                    // strings, ad_id holds the raw adm, and event_ts is in seconds.
                    val adObject = ext?.let { it1 ->
                        AdObject(
                            campaign_id = it1.campaign_id.orEmpty(),
                            adgroup_id = it1.ad_group_id.orEmpty(),
                            customer_id = it1.advertiser_id.orEmpty(),
                            ad_id = adm,
                            event_ts = System.currentTimeMillis() / 1000,
                            format = AdFormat.BANNER
                        )
                    }

                    candidates.add(AdCandidate(markup, adm, bPixelUrl, adObject, id))
                }
            }

            if (candidates.isEmpty()) {
                reportError(EmptyResponse)
                return
            }

            val deviceInfo = deviceInfo
            val appInfo = appInfo
            // One bid event per response, keyed by the first candidate that has a bid id, and sent
            // only when device and app info are present.
            val firstBidId = candidates.firstOrNull { it.bidId != null }?.bidId
            if (deviceInfo != null && appInfo != null && firstBidId != null) {
                AdEventReporter.sendBidEvent(
                    bidFloor,
                    firstBidId,
                    adUnitId,
                    deviceInfo,
                    appInfo,
                    privacyInfo,
                    contentInfo
                )
            }

            // Clears entries from an earlier load before the new downloads start adding to the
            // list.
            adEntries.clear()
            // Each callback decrements once whether or not its bitmap arrived, so the callback
            // that reaches zero completes the load. Example: three candidates with two failed
            // downloads leave one entry, and the load still completes.
            val remaining = AtomicInteger(candidates.size)

            for (candidate in candidates) {
                val imageUrl = candidate.markup.image_url
                val callback: (Bitmap?) -> Unit = { bitmap ->
                    if (bitmap != null) {
                        synchronized(adEntries) {
                            adEntries.add(BannerAdEntry(candidate.markup, bitmap, candidate.burl, candidate.adObject, candidate.bidId))
                        }
                    }
                    // All creatives finished downloading
                    if (remaining.decrementAndGet() == 0) {
                        // Moves the state change, delegate call and scheduler start onto the main
                        // scope, away from the download callback's thread.
                        scope.launch {
                            loadedTime = Date()
                            isReady = true
                            delegate?.onAdLoaded(this@EvmetoBannerAd)
                            startPlaybackScheduling()
                        }
                    }
                }
                // Each image download is enqueued asynchronously and reports through
                // BitmapCallback into the callback above.
                OkHttpClient().newCall(Request.Builder().url(imageUrl).build()).enqueue(BitmapCallback(callback))
            }
        }
        else {
            reportError(NoBidError)
            return
        }
    }

    private fun showBanner(entry: BannerAdEntry) {
        // Runs on the main scope; setting active before rendering keeps the next scheduler tick
        // from showing the same entry again.
        scope.launch {
            currentAd = entry
            active = true
            renderBanner(entry)
        }
    }

    private fun onHideTriggered() {
        scope.launch {
            active = false
            animatorSet?.cancel()
            animatorSet = null
            bannerView?.release()
            bannerView = null
            container?.removeAllViews()
        }
    }

    /** Parses "start,end" entries into pairs; malformed entries are skipped. */
    private fun parseWindows(windows: List<String>?): List<Pair<Long, Long>> {
        if (windows == null) {
            return emptyList()
        }
        val result = mutableListOf<Pair<Long, Long>>()
        for (window in windows) {
            val parts = window.split(",")
            val pair = if (parts.size == 2) {
                val start = parts[0].trim().toLongOrNull()
                val end = parts[1].trim().toLongOrNull()
                if (start != null && end != null) start to end else null
            } else {
                null
            }
            if (pair != null) {
                result.add(pair)
            }
        }
        return result
    }

    /**
     * Needs a player and returns without one. It replaces any running loop, then every 500 ms
     * shows the first loaded entry once the player position is past 0 ms and no banner is active.
     */
    private fun startPlaybackScheduling() {
        val player = player ?: return
        playbackJob?.cancel()
        playbackJob = scope.launch {
            while (isActive) {
                val entry = synchronized(adEntries) { adEntries.firstOrNull() }
                if (entry != null && !active && player.currentPositionMs > 0L) {
                    showBanner(entry)
                }
                delay(500L)
            }
        }
    }

    /**
     * Replaces any previous banner view with a new one measuring 260x90 dp, aligned to the start
     * edge and to the top or bottom, and binds the creative and text into it.
     */
    private fun renderBanner(ad: BannerAdEntry) {
        val m = ad.adMarkup
        val c = container ?: return

        animatorSet?.cancel()
        animatorSet = null

        val ctx = c.context
        val banner = AdSlotView(ctx,
            { clickContext, clickedTarget -> handleClick(clickContext, clickedTarget) },
            { handleImpression() },
            { handleClose() },
            { url, seconds -> trackEvent(url, seconds) })
        bannerView?.release()
        bannerView = banner

        c.removeAllViews()

        val density = c.resources.displayMetrics.density

        val gravity = m.position_gravity?.lowercase()
        // Lowercased so "TOP" also matches; any other value, including null, places the banner at
        // the bottom.
        val isTop = gravity == "top"
        val verticalGravity = if (isTop) Gravity.TOP else Gravity.BOTTOM
        val offsetYPx = (m.position_offset_y_dp ?: 0) * density

        val widthPx = (260 * density).toInt()
        val heightPx = (90 * density).toInt()
        val params = FrameLayout.LayoutParams(
            widthPx, heightPx,
            Gravity.START or verticalGravity
        )
        // Example: density 2 and offset 10 dp give 20 px; at the top that is a 20 px top margin,
        // at the bottom a bottom margin of -20 px.
        if (isTop) {
            params.topMargin = offsetYPx.toInt()
        } else {
            params.bottomMargin = -offsetYPx.toInt()
        }

        // Starts transparent and clipped to zero width so the reveal animation begins from
        // nothing.
        banner.alpha = 0f
        banner.clipBounds = Rect(0, 0, 0, heightPx)

        c.addView(banner, params)

        // Posted so the view has been laid out and animateIn reads its real width and height.
        banner.post {
            animateIn(banner)
        }

        val title = m.title
        val price = m.price
        val originalPrice = m.original_price
        val ctaText = m.cta_text
        val ctaUrl = m.cta_url
        banner.bind(ad.bitmap, title, price, originalPrice, ctaText, ctaUrl)
    }

    /**
     * Widens the clip rectangle from 0 to the full width while alpha goes from 0 to 1. Both
     * animators use 500 ms and the same decelerate curve, so the slide and fade stay in step.
     */
    private fun animateIn(shield: AdSlotView) {
        val slideW = shield.width
        val slideH = shield.height

        val slideAnimator = ValueAnimator.ofInt(0, slideW).setDuration(500).apply {
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { anim ->
                val slideProgress = anim.animatedValue as Int
                shield.clipBounds = Rect(0, 0, slideProgress, slideH)
            }
        }

        slideAnimator.addListener(SlotAnimationListener(shield))

        val alphaAnimator = ObjectAnimator.ofFloat(shield, "alpha", 0f, 1f).apply {
            duration = 500
            interpolator = DecelerateInterpolator(2f)
        }

        // Stored in animatorSet so a later render or detach can cancel it mid-run.
        animatorSet = AnimatorSet()
        animatorSet?.playTogether(slideAnimator, alphaAnimator)
        animatorSet?.addListener(AnimatorSetListener(this, animatorSet!!))
        animatorSet?.start()
    }

    /**
     * Falls back to the first loaded entry when nothing is current. A bid token is built only when
     * bid id, ad object and campaign id are all present, and it is returned to the view as well as
     * passed to reportClick.
     */
    private fun handleClick(clickContext: String, clickedTarget: String): String? {
        val entry = currentAd ?: adEntries.firstOrNull()
        val bidToken = entry?.let {
            val bidId = it.bidId
            val adObject = it.adObject
            val campaignId = adObject?.campaign_id
            if (bidId != null && adObject != null && campaignId != null) {
                AdEventReporter.buildBidToken(bidId, campaignId)
            } else {
                null
            }
        }
        reportClick(clickContext, clickedTarget, bidToken)
        delegate?.onAdClicked(this)
        return bidToken
    }

    /**
     * Fires the billing pixel, either with full context through the reporter or as a plain GET
     * when context is missing but the URI has a scheme. It then refreshes and sends the profile
     * update and reports latency metrics.
     */
    private fun handleImpression() {
        currentAd?.let { entry ->
            val burl = entry.burl
            val resolvedDeviceInfo = deviceInfo
            val resolvedAppInfo = appInfo
            val resolvedAdObject = entry.adObject
            if (burl != null && resolvedDeviceInfo != null && resolvedAppInfo != null && resolvedAdObject != null) {
                AdEventReporter.sendToUri(
                    burl,
                    resolvedDeviceInfo,
                    resolvedAppInfo,
                    resolvedAdObject,
                    privacyInfo,
                    contentInfo
                )
            } else if (burl != null && burl.scheme != null) {
                println("BannerAd: Billing Pixel fired but missing context data. Using GET fallback.")
                HttpSender.get(url = burl)
            }
        }

        val adObject = currentAd?.adObject
        if (adObject != null) {
            adObject.event_ts = System.currentTimeMillis() / 1000
            AdEventReporter.sendProfileUpdate(advertisingId, adObject)
        }

        currentAd?.let { entry ->
            val loadStart = loadStartTime
            val loaded = loadedTime
            val resolvedDeviceInfo = deviceInfo
            val resolvedAppInfo = appInfo
            val resolvedAdObject = entry.adObject
            if (loadStart != null && loaded != null && resolvedDeviceInfo != null && resolvedAppInfo != null && resolvedAdObject != null) {
                val impressionAt = Date()
                // Example: load() at t, downloads done at t+1.2 s and impression at t+4.0 s give
                // latencies of 1.2, 2.8 and 4.0 seconds.
                val loadLatency = (loaded.time - loadStart.time) / 1000.0
                val impressionLatency = (impressionAt.time - loaded.time) / 1000.0
                val totalLatency = (impressionAt.time - loadStart.time) / 1000.0
                AdEventReporter.sendAdShowMetrics(
                    loadLatency,
                    impressionLatency,
                    totalLatency,
                    adUnitId,
                    resolvedDeviceInfo,
                    resolvedAppInfo,
                    resolvedAdObject,
                    privacyInfo,
                    contentInfo
                )
            }
        }

        delegate?.onAdImpression(this)
    }

    /**
     * Notifies the delegate before detach, because detach cancels the scope and clears the view.
     */
    private fun handleClose() {
        println("BannerAd: Closed by user for Unit ID: $adUnitId")
        delegate?.onAdClosed(this)
        detach()
    }

    /**
     * Null whenever no ad is current, including after detach.
     */
    val positionGravity: String? get() = currentAd?.adMarkup?.position_gravity
    val positionOffsetYDp: Int? get() = currentAd?.adMarkup?.position_offset_y_dp

    /**
     * Reports a timed event from the view with the fixed target "banner_ad"; it is dropped
     * silently when the current ad, bid id, context or ad object is missing.
     */
    private fun trackEvent(url: String, seconds: Int) {
        val entry = currentAd ?: return
        val bidId = entry.bidId ?: return
        val resolvedDeviceInfo = deviceInfo ?: return
        val resolvedAppInfo = appInfo ?: return
        val adObject = entry.adObject ?: return
        AdEventReporter.sendBannerClick(
            bidId,
            AdEventReporter.buildBidToken(bidId, adObject.campaign_id),
            seconds,
            url,
            "banner_ad",
            resolvedDeviceInfo,
            resolvedAppInfo,
            adObject
        )
    }

    /**
     * Elapsed seconds come from the player position by integer division, so 12,750 ms gives 12,
     * and 0 when no player is attached; the caller's token is reused, otherwise one is built.
     */
    private fun reportClick(clickContext: String, clickedTarget: String, bidToken: String?) {
        val entry = currentAd ?: adEntries.firstOrNull()
        val bidId = entry?.bidId ?: return
        val resolvedDeviceInfo = deviceInfo ?: return
        val resolvedAppInfo = appInfo ?: return
        val adObject = entry.adObject ?: return
        val elapsedSeconds = ((player?.currentPositionMs ?: 0L) / 1000L).toInt()
        AdEventReporter.sendBannerClick(
            bidId,
            bidToken ?: AdEventReporter.buildBidToken(bidId, adObject.campaign_id),
            elapsedSeconds,
            clickContext,
            clickedTarget,
            resolvedDeviceInfo,
            resolvedAppInfo,
            adObject
        )
    }

    /**
     * Delivered on the main scope; after detach the fresh scope still delivers it.
     */
    private fun reportError(error: Throwable) {
        scope.launch {
            delegate?.onAdFailedToLoad(this@EvmetoBannerAd, error)
        }
    }

    /**
     * Prefetch ad markups. Assets download immediately; impression fires when ad appears during playback.
     * Attach with [attach] to show banners during playback.
     */
    fun load() {
        // Fails through the delegate instead of throwing when the SDK has not been initialized.
        if (!EvmetoSDK.isInitialized) {
            println("EvmetoSDK.initialize() must be called before loading ads.")
            reportError(AdLoadError("SDK not initialized"))
            return
        }

        val chromeKernelVersion = EvmetoSDK.chromeKernelMajorVersion

        // Rejects a known browser kernel major version below 116, or any Huawei device; an unknown
        // kernel version passes.
        if ((chromeKernelVersion != null && chromeKernelVersion < 116) || EvmetoSDK.isHuaweiDevice) {
            println("BannerAd: Skipping load — unsupported device (Chrome $chromeKernelVersion, Huawei=${EvmetoSDK.isHuaweiDevice})")
            reportError(AdLoadError("Unsupported device"))
            return
        }


        // Readiness is reset and the start time stamped before the asynchronous chain: user agent,
        // then advertising id, then the bid request.
        isReady = false
        loadStartTime = Date()
        println("BannerAd: Loading ad for Unit ID: $adUnitId")
        UserAgentFetcher.fetch { userAgent ->
            AdvertisingIdFetcher.fetch { adId ->
                requestBid(userAgent, adId)
            }
        }
    }

    /**
     * A second call is ignored until detach. Teardown is tied to the lifecycle owner's onDestroy
     * when one exists, otherwise to an attach-state listener. If loading already finished,
     * scheduling starts here; otherwise the end of processBid starts it.
     */
    fun attach(container: ViewGroup, player: EvmetoPlayerAdapter) {
        if (attached) {
            println("BannerAd: Already attached. Call detach() first.")
            return
        }
        this.container = container
        this.player = player
        attached = true
        val lifecycleOwner = ViewTreeLifecycleOwner.get(container)
        if (lifecycleOwner != null) {
            lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    detach()
                }
            })
        } else {
            container.addOnAttachStateChangeListener(BannerAttachListener(this))
        }
        if (isReady) {
            startPlaybackScheduling()
        }
    }

    fun detach() {
        // The loop stops first so it cannot show a banner during teardown. Loaded entries and
        // isReady survive, so a later attach resumes scheduling with them.
        playbackJob?.cancel()
        playbackJob = null
        currentAd = null
        active = false

        animatorSet?.cancel()
        animatorSet = null

        bannerView?.release()
        bannerView = null
        container?.removeAllViews()
        attached = false
        container = null
        player = null
        // Cancelling drops pending launches, including a queued show or load callback; the new
        // scope lets later load and attach calls launch work again.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        println("BannerAd: Detached for Unit ID: $adUnitId")
    }

    companion object {
        /**
         * Both endpoints are built from the SDK endpoint on each call.
         */
        private fun bidUrl(): String = EvmetoSDK.endpoint + "/bid"

        private fun billingUrl(): String = EvmetoSDK.endpoint + "/v1/billing"
    }
}
