/*
 * Runs one feed ad from auction to display. load waits for the user agent and advertising id, then
 * posts a bid request and decodes the first bid's markup. Depending on the creative, it downloads
 * either a zip or one or two images, then hands off to FeedAdLoadLambda on the main-thread scope.
 * attach builds a card or H5 view from the stored creative, and setPlaying opens watch sessions,
 * fires the one-time impression and win notice, and runs the skip countdown. Device, app, user,
 * content, campaign and raw bid data saved during the auction are reused by the later reports, and
 * most reports are skipped while any of them is null.
 */
package ai.evmeto.android.sdk

import ai.evmeto.android.sdk.Internal.extractRawBidsFlat
import ai.evmeto.ads.Content
import ai.evmeto.ads.FeedAdH5View
import ai.evmeto.ads.Device
import ai.evmeto.ads.AdCardView
import ai.evmeto.ads.User
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.FeedAdMarkup
import ai.evmeto.ads.FeedAdZipCache
import ai.evmeto.ads.Impression
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdType
import ai.evmeto.ads.AdvertisingIdHelper
import ai.evmeto.ads.EvmetoRequests
import ai.evmeto.ads.App
import ai.evmeto.ads.Banner
import ai.evmeto.ads.Feed
import ai.evmeto.ads.AdLoadFailureNotifier
import ai.evmeto.ads.FeedAdLoadLambda
import ai.evmeto.ads.FeedAdTickLambda
import ai.evmeto.ads.HttpHelper
import ai.evmeto.ads.InternalError
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NoDataError
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.ImageLoadCallback
import ai.evmeto.ads.BidResponse

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Core feed ad class. Handles bidding, rendering, swipe detection,
 * and click tracking. Reusable across different view patterns.
 *
 * **Usage:**
 * ```kotlin
 * val ad = EvmetoFeedAd(adUnitId = "discover_feed")
 * ad.delegate = this
 * ad.load()
 *
 * // When ad.isReady == true:
 * ad.attach(containerView) // renders current ad immediately
 * ad.setPlaying(true)      // fires impression + starts skip timer
 * ad.setPlaying(false)     // ends impression session
 * ad.detach()              // removes from container (reusable)
 * ad.destroy()             // cancels all work
 * ```
 */
public class EvmetoFeedAd(
    private val adUnitId: String,
    durationSeconds: Int = 4,
    public val useDefaultSwipeOverlay: Boolean = true,
) {

    /** Skip countdown length in seconds, never shorter than 3. */
    public val durationSeconds: Int = durationSeconds.coerceAtLeast(3)

    /**
     * Receives onAdImpression from fireImpression and onAdClicked from reportCtaEvent; while null,
     * those callbacks are simply not made.
     */
    public var delegate: EvmetoFeedAdListener? = null

    /**
     * Read when requestBid builds the request, so set it before load. A value of 0.0 or below
     * leaves the impression's bidfloor null, but the raw value is still passed to reportAdLoad and
     * reportAdImpression.
     */
    public var bidFloor: Double = 0.0

    // ── Public state ──

    public val isReady: Boolean get() = ready

    /**
     * Changed only by setPlaying and detach.
     */
    public val isPlaying: Boolean get() = playing

    // Internal state
    internal var ready = false
    /**
     * Winning bid's id, used for the fallback win URL and tracking payloads; click and swipe
     * reports are dropped while it is null.
     */
    private var bidId: String? = null
    private var currentCreative: FeedAdMarkup? = null
    private var backgroundImage: Bitmap? = null
    private var productImage: Bitmap? = null
    private var winNoticeUri: Uri? = null
    private var campaignMeta: AdObject? = null
    /**
     * Holds at most the first flat raw bid, wrapped in a one-element array. It is cleared on each
     * load and stays null if the response had no bids, which blocks impression, profile and click
     * reports.
     */
    private var rawBids: JsonArray? = null
    private var deviceInfo: Device? = null
    private var appInfo: App? = null
    private var userPrivacy: User? = null
    private var contentMeta: Content? = null
    /**
     * Set to the advertising id in requestBid and later passed to updateUserProfile.
     */
    private var auctionId = ""
    private var episodeNumber: Int? = null
    private var loadStartTime: Date? = null
    /**
     * fireImpression posts load metrics only once this and loadStartTime are both non-null.
     */
    internal var bidResponseTime: Date? = null

    // Attach state
    private var container: ViewGroup? = null
    private var overlayView: AdCardView? = null
    private var zipView: FeedAdH5View? = null
    private var zipFile: File? = null
    /**
     * Set by attach and cleared only by detach, so a second attach without detach does nothing.
     */
    private var attached = false

    // Playback state
    private var countdownJob: Job? = null
    /**
     * Reset by load but not by detach, so re-attaching the same loaded ad never fires a second
     * impression.
     */
    private var impressionFired = false
    /**
     * Reset to 0 by startCountdown and reported as the watch time of a CTA click.
     */
    internal var elapsedSeconds = 0
    /**
     * A value of 0 marks "no open session" for endImpressionSession.
     */
    private var playbackStartMs = 0L
    private var sessionCount = 0
    private var playing = false  // true when visible + playing

    // Coroutine scope (replaceable for clean restart)
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * ignoreUnknownKeys lets extra fields in the bid response or the markup decode without
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** True when the current creative is a ZIP H5 ad. */
    private val isZipCreative: Boolean
        get() = currentCreative?.material_type?.equals("zip", ignoreCase = true) == true

    // ── Public API ──

    /**
     * Load a feed ad. Performs auction + downloads creative assets.
     * Call [attach] when `isReady == true` to render.
     */
    public fun load(episodeNumber: Int? = null) {
        // Without initialization, no network work happens; the failure is delivered through
        // reportError.
        if (!EvmetoSDK.isInitialized) {
            reportError(InternalError("SDK not initialized"))
            return
        }

        // Reset state for reuse
        ready = false
        // Only these fields are reset; the bitmaps, zipFile and currentCreative keep their old
        // values until the new creative replaces them.
        impressionFired = false
        winNoticeUri = null; campaignMeta = null; rawBids = null
        loadStartTime = Date()
        this.episodeNumber = episodeNumber

        // The bid is sent only after both callbacks have produced the user agent and then the
        // advertising id.
        UserAgent.requestUserAgent { ua ->
            AdvertisingIdHelper.getAdvertisingId { advId ->
                requestBid(ua, advId)
            }
        }
    }

    /**
     * Render the current ad creative into the given container.
     * Only works when [isReady] is true. If already attached,
     * this is a no-op (call [detach] first to re-render).
     *
     * After attaching, call [setPlaying] to start ticking / fire impression.
     *
     * @param container The ViewGroup to render the card into.
     */
    public fun attach(container: ViewGroup) {
        if (attached) return
        if (!ready) return
        // With no creative, this returns before attached is set, so a later attach can still
        // succeed.
        val m = currentCreative ?: return
        this.container = container
        attached = true

        // Recycle old views
        overlayView?.let { ov ->
            ov.backgroundImageView?.setImageBitmap(null)
            // Old views drop their bitmap references before being discarded.
            ov.productImageView?.setImageBitmap(null)
        }
        // The old H5 view's web view is torn down before a new view replaces it.
        zipView?.destroyWebView()
        overlayView = null
        zipView = null

        // Create new card view (use H5 bridge if zip)
        val openUrl: (String) -> String? = { url -> reportCtaEvent(url) }
        val onSwipe: (String, Int) -> Unit = { url, seconds -> reportSwipeEvent(url, seconds) }

        val zipFileCopy = zipFile
        val view: FrameLayout
        // The H5 view is used only when the material type is "zip" and the zip file was obtained;
        // otherwise a native card is bound, even for a zip creative.
        if (isZipCreative && zipFileCopy != null) {
            val h5 = FeedAdH5View(container.context, zipFileCopy, onOpenUrl = openUrl, onSwiped = onSwipe)
            zipView = h5
            view = h5
        } else {
            val card = AdCardView(container.context, openUrl, onSwipe)
            card.bind(
                mainBitmap = backgroundImage,
                iconBitmap = productImage,
                title = m.title,
                price = m.price,
                oldPrice = m.original_price,
                ctaText = m.cta_text,
                ctaUrl = m.cta_url,
                position = m.position_gravity,
                positionOffset = m.position_offset_y_dp,
            )
            overlayView = card
            view = card
        }
        // Clearing first leaves this ad as the container's only child, filling it in both
        // directions.
        this.container?.removeAllViews()
        this.container?.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Remove the ad from its container. The container can be reused
     * for a new ad after [attach] is called again.
     */
    public fun detach() {
        // The open session is reported before playing is cleared, so detaching during playback
        // still records watch time.
        if (playing) endImpressionSession()
        countdownJob?.cancel()
        countdownJob = null
        playing = false

        overlayView?.let { ov ->
            ov.backgroundImageView?.setImageBitmap(null)
            ov.productImageView?.setImageBitmap(null)
        }
        overlayView = null
        zipView?.destroyWebView()
        zipView = null
        container?.removeAllViews()
        attached = false
        container = null
    }

    /**
     * Control playback state. When `true`: fires the impression (first time only),
     * starts the skip countdown timer. When `false`: ends the impression session,
     * stops the timer.
     */
    public fun setPlaying(playing: Boolean) {
        // A repeated call with the same value is ignored, so it neither double-counts sessions nor
        // restarts the timer.
        if (this.playing == playing) return
        this.playing = playing
        if (playing) {
            sessionCount++
            playbackStartMs = SystemClock.elapsedRealtime()
            // Only the first play after a load reports the impression; later plays just open a new
            // session.
            fireImpression()
            zipView?.setActivePlayback(true)
            if (useDefaultSwipeOverlay) {
                overlayView?.updateSkipLabel(durationSeconds)
                zipView?.updateSkipCountdown(durationSeconds)
                overlayView?.setSwipeOverlayVisible(true)
                zipView?.setSwipeOverlayVisible(true)
            }
            // Each resume restarts the countdown from the full duration, not from where it
            // stopped.
            startCountdown(durationSeconds)
        } else {
            // Reports watch time for this session before the timer is stopped.
            endImpressionSession()
            countdownJob?.cancel()
            countdownJob = null
            zipView?.setActivePlayback(false)
            if (useDefaultSwipeOverlay) {
                overlayView?.setSwipeOverlayVisible(false)
                zipView?.setSwipeOverlayVisible(false)
            }
        }
    }

    /**
     * Destroy the ad. Cancels all pending work, clears bitmaps.
     */
    public fun destroy() {
        detach()
        backgroundImage = null
        productImage = null
        zipFile = null
        // Cancelling the scope stops the countdown and any pending load or error coroutines, and
        // the fresh scope lets a later load launch work again.
        scope.cancel()
        // Create a fresh scope in case load() is called again (reuse pattern)
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    // ── Internal: bid ──

    private fun requestBid(ua: String, advId: String) {
        val ctx = EvmetoSDK.appContext
        // A null versionName is sent as "1.0".
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"

        auctionId = advId

        val device = Device(
            adid = advId,
            ua = ua,
            ip = "",
            os = "Android",
            osv = Build.VERSION.RELEASE,
            model = Build.MODEL,
            connection = NetworkMonitor.describeTransport(NetworkMonitor.networkCapabilities),
        )

        // Build content meta
        val ctxContent = EvmetoSDK.contentContext
        // An episode number passed to load overrides the one in the content context. Content is
        // sent only if either source is present, and is null when both are absent.
        val epNum = episodeNumber ?: ctxContent?.episodeNumber
        val content = if (ctxContent != null || epNum != null) {
            Content(
                series_name = ctxContent?.seriesName,
                episode_number = epNum,
                url = ctxContent?.url,
            )
        } else null

        val app = App(
            bundle = ctx.packageName,
            ver = version,
            sdkVer = EvmetoSDK.version,
            content = content,
        )

        deviceInfo = device
        appInfo = app
        contentMeta = content

        // A single impression with id "1" and a fixed 320x60 feed size.
        val imp = Impression(
            id = "1",
            tagid = adUnitId,
            feed = Feed(w = 320, h = 60),
            bidfloor = if (bidFloor > 0) bidFloor else null,
            ad_type = AdType.FEED,
        )

        val privacy = EvmetoSDK.privacyContext
        // User data is sent only when a privacy context has been set.
        val user = privacy?.let {
            User(user_id = it.userId, hashed_email = it.email, is_paid_user = it.isPaidUser, age = it.age)
        }
        userPrivacy = user

        val request = BidRequest(
            id = UUID.randomUUID().toString(),
            app = app,
            device = device,
            imp = listOf(imp),
            user = user,
        )

        // Sent before the request goes out, whatever the auction's outcome.
        EvmetoRequests.reportAdLoad(bidFloor, adUnitId, device, app, user, content)

        try {
            val bodyString = json.encodeToString(BidRequest.serializer(), request)
            val uri = Uri.parse(bidEndpoint)
            // If parsing yields Uri.EMPTY, the request is dropped without reporting an error.
            if (uri == Uri.EMPTY) return

            val headers = mutableMapOf<String, String>()
            // The X-API-Key header is added only when an API key is configured.
            EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }

            HttpHelper.post2(
                uri = uri,
                jsonBody = bodyString,
                headers = headers,
                onSuccess = { response ->
                    val bodyStr = response.body?.string()
                    if (bodyStr.isNullOrEmpty()) {
                        // A missing or empty response body counts as no data, not as no bid.
                        reportError(NoDataError.NO_DATA)
                        return@post2
                    }
                    try {
                        // The body is read twice: as a JSON tree for the raw bids, and as a typed
                        // BidResponse for seat-bid handling.
                        val rootJson = json.parseToJsonElement(bodyStr)
                        val bidResponse = json.decodeFromJsonElement(BidResponse.serializer(), rootJson)
                        val bids = rootJson.extractRawBidsFlat()
                        if (bids.isNotEmpty()) {
                            // If there are no bids, rawBids stays null from the reset in load.
                            rawBids = JsonArray(listOf(bids.first()))
                        }
                        handleSeatBid(bidResponse)
                    } catch (e: Exception) {
                        // Malformed JSON and decode errors are reported instead of thrown out of
                        // the HTTP callback.
                        reportError(e)
                    }
                },
                onError = { _, e -> reportError(e) },
            )
        } catch (e: Exception) {
            // Catches failures from encoding the request or starting the call.
            reportError(e)
        }
    }

    private fun handleSeatBid(bidResp: BidResponse) {
        // Only the first seatbid and its first bid are considered; if either is missing, the
        // result is NO_BID.
        val seatBid = bidResp.seatbid?.firstOrNull()
        val bid = seatBid?.bid?.firstOrNull()
        if (bid == null) { reportError(NoBidError.NO_BID); return }

        val adm = bid.adm
        // adm carries the markup as a JSON string and must not be empty.
        if (adm.isNullOrEmpty()) { reportError(NoDataError.NO_DATA); return }

        bidId = bid.bid_id
        val markup: FeedAdMarkup = try {
            // On a bad markup, bidId has already been set, but no creative is loaded.
            json.decodeFromString(FeedAdMarkup.serializer(), adm)
        } catch (e: Exception) { reportError(e); return }

        val burl = bid.burl
        // burl is preferred. Otherwise, a non-empty bid id "abc" gives billingEndpoint +
        // "?bidid=abc&win=1". With neither, winNoticeUri stays null and no win notice is sent.
        if (burl != null) {
            winNoticeUri = Uri.parse(burl)
        } else {
            bidId?.takeIf { it.isNotEmpty() }?.let { winNoticeUri = Uri.parse("${billingEndpoint}?bidid=$it&win=1") }
        }

        // campaignMeta is built only when the bid has ext, with missing ids becoming empty
        // strings. Without ext, reportImpression sends nothing.
        bid.ext?.let { ext ->
            campaignMeta = AdObject(
                creative_url = adm,
                campaign_id = ext.campaign_id ?: "",
                advertiser_id = ext.advertiser_id ?: "",
                ad_group_id = ext.ad_group_id ?: "",
                event_ts = System.currentTimeMillis() / 1000,
                ad_type = AdType.FEED,
            )
        }

        // Asset loading starts asynchronously, so the report below goes out at bid time, before
        // the creative is ready.
        loadCreative(markup)

        val device = deviceInfo
        val bundle = appInfo
        val meta = rawBids
        if (device != null && bundle != null && meta != null) {
            EvmetoRequests.reportAdImpression(bidFloor, bidResp.response_id, adUnitId, device, bundle, meta, userPrivacy, contentMeta)
        }
    }

    // ── Internal: creative loading ──

    private fun loadCreative(m: FeedAdMarkup) {
        currentCreative = m

        if (isZipCreative) {
            // A zip creative takes its archive from material_url.
            val zipUrl = m.material_url
            if (zipUrl.isNullOrEmpty()) { reportError(NoDataError.NO_DATA); return }
            UserAgent.requestUserAgent { ua ->
                FeedAdZipCache.fetchZipCreative(EvmetoSDK.appContext, zipUrl, ua) { file ->
                    if (file == null) {
                        reportError(IOException("Failed to download/extract feed ad zip"))
                        return@fetchZipCreative
                    }
                    // zipFile is stored before the hand-off so that attach can choose the H5 view.
                    zipFile = file
                    scope.launch {
                        FeedAdLoadLambda(this@EvmetoFeedAd).run()
                    }
                }
            }
            return
        }

        // Image path: the product image must load, or the load fails. The background from
        // material_url is optional.
        val imageUrl = m.image_url
        OkHttpClient().newCall(Request.Builder().url(imageUrl).build())
            .enqueue(ImageLoadCallback { bitmap ->
                if (bitmap == null) { reportError(IOException("Failed to load product image")); return@ImageLoadCallback }
                productImage = bitmap

                val bgUrl = m.material_url
                if (!bgUrl.isNullOrEmpty()) {
                    OkHttpClient().newCall(Request.Builder().url(bgUrl).build())
                        .enqueue(ImageLoadCallback { bgBitmap ->
                            backgroundImage = bgBitmap
                            scope.launch {
                                FeedAdLoadLambda(this@EvmetoFeedAd).run()
                            }
                        })
                } else {
                    scope.launch {
                        FeedAdLoadLambda(this@EvmetoFeedAd).run()
                    }
                }
            })
    }

    // ── Internal: impression ──

    private fun fireImpression() {
        // Fires at most once per load.
        if (impressionFired) return
        impressionFired = true

        val winUrl = winNoticeUri; val dev = deviceInfo; val bnd = appInfo; val meta = rawBids
        // A full event post needs all four values; with only the win URL, a plain GET is sent
        // instead.
        if (winUrl != null && dev != null && bnd != null && meta != null) {
            EvmetoRequests.postAdEvent(winUrl, dev, bnd, meta, userPrivacy, contentMeta)
        } else if (winUrl != null) {
            HttpHelper.get2(winUrl)
        }

        // Update user profile
        val bids = rawBids
        if (bids != null) {
            // The campaign timestamp is moved to impression time, in epoch seconds, before the
            // profile update.
            campaignMeta?.event_ts = System.currentTimeMillis() / 1000
            EvmetoRequests.updateUserProfile(auctionId, bids, userPrivacy)
        }

        // Report load metrics
        val start = loadStartTime; val resp = bidResponseTime
        val loadDev = deviceInfo; val loadBnd = appInfo; val loadMeta = rawBids
        // These are seconds for bid latency, then response-to-show, then total. For example, start
        // 0 ms, response 800 ms and now 2300 ms give 0.8, 1.5 and 2.3.
        if (start != null && resp != null && loadDev != null && loadBnd != null && loadMeta != null) {
            val now = Date()
            EvmetoRequests.postAdShowMetrics(
                (resp.time - start.time) / 1000.0,
                (now.time - resp.time) / 1000.0,
                (now.time - start.time) / 1000.0,
                adUnitId, loadDev, loadBnd,
                loadMeta, userPrivacy, contentMeta,
            )
        }

        delegate?.onAdImpression(this)
    }

    private fun endImpressionSession() {
        // Zeroing the start time means a detach after setPlaying(false) does not report the same
        // session twice.
        if (playbackStartMs == 0L) return
        val watchMs = SystemClock.elapsedRealtime() - playbackStartMs
        playbackStartMs = 0L
        // Whole seconds are truncated, so 2999 ms is reported as 2.
        reportImpression((watchMs / 1000).toInt(), "feed_impression_end", "next_video", "close", null)
    }

    // ── Internal: click tracking ──

    /** Reports a CTA click and returns the tracking URL, if one can be built. */
    private fun reportCtaEvent(ctaUrl: String): String? {
        // The delegate is told of the click even when the report below is dropped.
        delegate?.onAdClicked(this)
        val bid = bidId
        val campaignId = campaignMeta?.campaign_id
        // The URL needs both a bid id and a campaign id; otherwise it is null, and the click is
        // then dropped in reportImpression because campaignMeta is also missing.
        val trackingUrl = if (bid != null && campaignId != null) EvmetoRequests.encodeTrackingPayload(bid, campaignId) else null
        reportImpression(
            elapsedSeconds, "feed_ad", ctaUrl, EvmetoRequests.classifyStoreUrl(ctaUrl), ctaUrl, trackingUrl,
        )
        return trackingUrl
    }

    private fun reportSwipeEvent(url: String, secondsSinceImpression: Int) {
        // Swipes report the seconds passed in by the view, not elapsedSeconds.
        reportImpression(secondsSinceImpression, "feed_ad", url, "others", url)
    }

    private fun reportImpression(
        duration: Int,
        eventType: String,
        targetId: String,
        interactionType: String,
        targetUrl: String?,
        trackingUrl: String? = null,
    ) {
        val bid = bidId; val dev = deviceInfo; val bnd = appInfo; val meta = campaignMeta; val bids = rawBids
        // If any of the five values is missing, nothing is sent.
        if (bid == null || dev == null || bnd == null || meta == null || bids == null) return
        EvmetoRequests.reportAdClick(
            bid, trackingUrl ?: EvmetoRequests.encodeTrackingPayload(bid, meta.campaign_id), duration,
            eventType, targetId, dev, bnd,
            bids, userPrivacy, interactionType,
            targetUrl,
        )
    }

    // ── Internal: skip timer ──

    private fun startCountdown(duration: Int) {
        elapsedSeconds = 0
        // Cancelling the previous job keeps only one ticker running.
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // With a duration of 4, the loop ticks once per second and shows 3, 2, 1, 0, then ends
            // after about 4 seconds. elapsedSeconds stops at the duration, and a later CTA click
            // reports it as the watch time.
            FeedAdTickLambda(duration, this@EvmetoFeedAd).run()
        }
    }

    /**
     * Pushes the remaining seconds to whichever view is attached; does nothing when neither view
     * exists.
     */
    internal fun updateSwipeCountdown(seconds: Int) {
        overlayView?.updateSkipLabel(seconds)
        zipView?.updateSkipCountdown(seconds)
    }

    // ── Internal: helpers ──

    private fun reportError(error: Throwable) {
        // Errors are delivered asynchronously on the main-thread scope, so callers return before
        // the notifier runs.
        scope.launch { AdLoadFailureNotifier(this@EvmetoFeedAd, error).notifyFailure() }
    }

    companion object {
        /**
         * Recomputed on every access, so a change to EvmetoSDK.endpoint takes effect on the next
         * request. An endpoint E gives E + "/bid".
         */
        private val bidEndpoint: String get() = EvmetoSDK.endpoint + "/bid"
        private val billingEndpoint: String get() = EvmetoSDK.endpoint + "/v1/billing"
    }
}
