/*
 * Loads one feed ad through a bid request, downloads its images and renders it into a host
 * ViewGroup, reporting progress to an EvmetoFeedAdListener. load() starts a chain: requestBid
 * builds the device and app context and posts the bid, then handleBidResponse parses the first bid
 * and its markup. The product image and an optional material image are downloaded next, and only
 * then does isReady turn true and onAdLoaded fire. attach() works only after that point; setting
 * isPlaying to true then fires the single impression and starts the dwell counter that click
 * reports use. The device, app, campaign and bid fields filled during loading are shared state for
 * every reporting method, and listener callbacks run on a Main-dispatcher scope.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdContext
import ai.evmeto.ads.AdEventReporter
import ai.evmeto.ads.AdFormat
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdSize
import ai.evmeto.ads.AdvertisingIdFetcher
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BackgroundTasks
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.ContentContext
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.EmptyResponse
import ai.evmeto.ads.FeedAdMarkup
import ai.evmeto.ads.FeedAdView
import ai.evmeto.ads.HttpCallback
import ai.evmeto.ads.HttpSender
import ai.evmeto.ads.Impression
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NotInitializedError

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.ViewGroup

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

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Feed ad rendered into a caller-provided ViewGroup via attach(). */
public class EvmetoFeedAd(private val adUnitId: String, public val durationSeconds: Int = 5) {

    public var delegate: EvmetoFeedAdListener? = null
    /**
     * Sent as the impression's bidfloor only when above zero, otherwise as null; sendAdEvent and
     * sendBidEvent receive the raw value.
     */
    public var bidFloor: Double = 0.0
    /**
     * Set true only inside scope.launch once the images are done, so it changes on the main
     * dispatcher; load() resets it and attach() does nothing while it is false.
     */
    public var isReady: Boolean = false
        private set

    private var bidId: String? = null
    private var markup: FeedAdMarkup? = null
    private var productImage: Bitmap? = null
    private var materialImage: Bitmap? = null
    /**
     * Impression target: the bid's burl when present, otherwise billingEndpoint() with the bid id
     * and win=1 appended.
     */
    private var winUrl: Uri? = null
    /**
     * Built only when the bid carries ext; a bid without ext leaves the campaign from an earlier
     * load, or null.
     */
    private var campaign: AdObject? = null
    private var device: DeviceInfo? = null
    private var app: AppInfo? = null
    private var privacy: AdContext? = null
    private var content: ContentContext? = null
    private var requestId: String = "00000000-0000-0000-0000-000000000000"
    private var loadStartedAt: Date? = null
    private var readyAt: Date? = null

    private var container: ViewGroup? = null
    private var feedView: FeedAdView? = null
    private var isAttached: Boolean = false
    private var timerJob: Job? = null
    /**
     * Set by fireImpression and never cleared, so a second load() on the same instance sends no
     * further impression.
     */
    private var impressionFired: Boolean = false
    /**
     * Dwell reported by handleClick; reset to 0 on each play, capped at durationSeconds, and kept
     * through a pause.
     */
    private var secondsElapsed: Int = 0

    /**
     * Only a real change runs a hook: true calls onPlay and false calls onPause, so assigning the
     * same value twice does nothing.
     */
    public var isPlaying: Boolean = false
        set(value) { if (field == value) return; field = value; if (value) onPlay() else onPause() }

    /**
     * Runs the timer and every listener callback; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Shared by bid responses and the nested markup; keys absent from the models are ignored
     * instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    public fun load() {
        if (!EvmetoSDK.isInitialized) {
            reportError(NotInitializedError("SDK not initialized"))
            return
        }
        // Clearing readiness first means attach() is refused until this load's images arrive.
        // loadStartedAt is the base for the latencies in fireImpression.
        isReady = false
        loadStartedAt = Date()
        // The fetched value is passed on as the user agent, while the value from runInBackground
        // becomes the device ifa and requestId in requestBid.
        AdvertisingIdFetcher.fetch { uid ->
            val userAgent = uid
            BackgroundTasks.runInBackground { ifa ->
                requestBid(userAgent, ifa)
            }
        }
    }

    public fun attach(container: ViewGroup) {
        // Already attached, not ready, or no parsed markup: the call returns silently, with no
        // error sent to the listener.
        if (isAttached) return
        if (!isReady) return
        val markup = markup ?: return
        this.container = container
        isAttached = true
        // Clears bitmaps held by any earlier view before that view is replaced.
        feedView?.let {
            it.primaryImage?.setImageBitmap(null)
            it.secondaryImage?.setImageBitmap(null)
        }
        // The first callback reports a click and returns a token to the view; the second forwards
        // a billing click with the dwell the view measured.
        feedView = FeedAdView(container.context, { url -> handleClick(url) }, { url, dwell -> handleBillingClick(url, dwell) }).apply {
            bind(
                productImage = productImage,
                materialImage = materialImage,
                title = markup.title,
                price = markup.price,
                originalPrice = markup.original_price,
                ctaText = markup.cta_text,
                ctaUrl = markup.cta_url,
                gravityString = markup.position_gravity,
                offsetYDp = markup.position_offset_y_dp,
            )
        }
        // Every existing child is removed, so the ad fills the container alone.
        container.removeAllViews()
        container.addView(feedView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }

    public fun detach() {
        timerJob?.cancel()
        timerJob = null
        // Goes through the setter, so a playing ad also runs onPause; the timer is already
        // cancelled above.
        isPlaying = false
        feedView?.let {
            it.primaryImage?.setImageBitmap(null)
            it.secondaryImage?.setImageBitmap(null)
        }
        feedView = null
        // Empties the whole container, including views the host added there.
        container?.removeAllViews()
        isAttached = false
        container = null
    }

    /**
     * Besides detaching, drops the downloaded bitmaps and cancels pending launches; isReady and
     * markup stay as they are.
     */
    public fun destroy() {
        detach()
        productImage = null
        materialImage = null
        scope.cancel()
        // A fresh scope lets a later load() still deliver callbacks after destroy.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    /**
     * The impression fires before the timer starts. Replaying restarts at 0: with durationSeconds
     * 5, pausing at 3 and playing again counts 0 through 5 once more.
     */
    private fun onPlay() {
        fireImpression()
        timerJob?.cancel()
        val total = durationSeconds
        secondsElapsed = 0
        // Counts the seconds the ad has been playing.
        timerJob = scope.launch {
            // A count of zero or less finishes at once and leaves secondsElapsed at 0.
            repeat(total) {
                delay(1000L)
                secondsElapsed += 1
            }
        }
    }

    /**
     * Stops counting but keeps secondsElapsed, so a click while paused reports the seconds already
     * reached.
     */
    private fun onPause() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun fireImpression() {
        if (impressionFired) return
        impressionFired = true
        val uri = winUrl
        val dev = device; val app = app; val camp = campaign
        // With full context the event goes through sendToUri; with only the URL a bare GET is
        // sent; without a URL nothing is sent.
        if (uri != null && dev != null && app != null && camp != null) {
            AdEventReporter.sendToUri(uri, dev, app, camp, privacy, content)
        } else if (uri != null) {
            HttpSender.get(uri)
        }
        // Overwrites event_ts on the shared campaign with the current Unix seconds before the
        // profile update keyed by requestId.
        camp?.apply {
            event_ts = System.currentTimeMillis() / 1000
            AdEventReporter.sendProfileUpdate(requestId, this)
        }
        val now = Date()
        val loadStart = loadStartedAt; val ready = readyAt
        val app2 = app; val dev2 = dev; val camp2 = campaign
        if (loadStart != null && ready != null && dev2 != null && app2 != null && camp2 != null) {
            // Latencies in seconds: a load at 0 ms, ready at 1500 ms and shown at 4000 ms give
            // readyLatency 1.5, showLatency 2.5 and timeToShared 4.0. Skipped if any timestamp or
            // context is missing.
            AdEventReporter.sendAdShowMetrics(
                readyLatency = (ready.time - loadStart.time) / 1000.0,
                showLatency = (now.time - ready.time) / 1000.0,
                timeToShared = (now.time - loadStart.time) / 1000.0,
                adUnitId = adUnitId,
                device = dev2,
                app = app2,
                campaign = camp2,
                privacy = privacy,
                content = content,
            )
        }
        delegate?.onAdImpression(this)
    }

    /**
     * The delegate hears of the click even when no report can be sent. The returned token is null
     * unless both bidId and campaign exist.
     */
    private fun handleClick(ctaUrl: String): String? {
        delegate?.onAdClicked(this)
        val bid = bidId; val camp = campaign
        val token: String? = if (bid != null && camp != null) {
            AdEventReporter.buildBidToken(bid, camp.campaign_id)
        } else null
        val dev = device; val app = app
        // Dwell here is secondsElapsed from the play timer, not a value from the view.
        if (bid != null && dev != null && app != null && camp != null) AdEventReporter.sendBannerClick(
            bid,
            token ?: AdEventReporter.buildBidToken(bid, camp.campaign_id),
            secondsElapsed,
            "feed_ad",
            ctaUrl,
            dev,
            app,
            camp,
        )
        return token
    }

    /**
     * No delegate callback and no return value; the click is dropped silently if any loaded state
     * is missing.
     */
    private fun handleBillingClick(url: String, dwellSeconds: Int) {
        val bid = bidId; val dev = device; val app = app; val camp = campaign
        if (bid == null || dev == null || app == null || camp == null) return
        AdEventReporter.sendBannerClick(
            bid,
            AdEventReporter.buildBidToken(bid, camp.campaign_id),
            dwellSeconds,
            "feed_ad",
            url,
            dev,
            app,
            camp,
        )
    }

    /**
     * Fills device, app, content and privacy before posting, so the reporters can read them even
     * if the bid later fails.
     */
    private fun requestBid(userAgent: String, deviceId: String) {
        val ctx = EvmetoSDK.appContext
        val pkg = ctx.packageName
        @Suppress("DEPRECATION")
        val appVersion = ctx.packageManager.getPackageInfo(pkg, 0).versionName ?: "1.0"
        requestId = deviceId

        val deviceInfo = DeviceInfo(
            ifa = deviceId,
            ua = userAgent,
            ip = "",
            os = "Android",
            osVersion = Build.VERSION.RELEASE,
            model = Build.MODEL,
            connectionType = NetworkMonitor.describeTransport(NetworkMonitor.capabilities),
        )
        val sdkContent = EvmetoSDK.contentContext
        val contentCtx = sdkContent?.let { ContentContext(it.seriesName, it.episodeNumber, it.url) }
        val appInfo = AppInfo(pkg, appVersion, EvmetoSDK.version, contentCtx)
        device = deviceInfo
        app = appInfo
        content = contentCtx

        // One impression, id 1, 320 by 60, FEED format; the also block stores the privacy context
        // in its field while the request is built.
        val bidRequest = BidRequest(
            id = UUID.randomUUID().toString(),
            app = appInfo,
            device = deviceInfo,
            imp = listOf(Impression(
                id = "1",
                tagid = adUnitId,
                size = AdSize(320, 60),
                bidfloor = bidFloor.takeIf { it > 0 },
                format = AdFormat.FEED,
            )),
            privacy = EvmetoSDK.privacyContext?.let { AdContext(email = it.email) }.also { privacy = it },
        )

        // Sent before encoding, so it goes out even when encoding or posting fails.
        AdEventReporter.sendAdEvent(bidFloor, adUnitId, deviceInfo, appInfo, privacy, content)

        try {
            val bidBody = json.encodeToString(BidRequest.serializer(), bidRequest)
            val bidUrl = Uri.parse(bidEndpoint())
            // An endpoint equal to Uri.EMPTY sends nothing and reports nothing, so no listener
            // callback follows.
            if (bidUrl != Uri.EMPTY) {
                val apiKey = EvmetoSDK.apiKey
                // The X-API-Key header is added only when an API key is set.
                val headers = mutableMapOf<String, String>().also { h ->
                    if (apiKey != null) h["X-API-Key"] = apiKey
                }
                HttpSender.postJson(bidUrl, bidBody, headers,
                    onSuccess = { response -> onBidResponse(response) },
                    onFailure = { _, e -> onBidFailure(e) },
                )
            }
        } catch (e: Exception) {
            reportError(e)
        }
    }

    private fun onBidResponse(response: Response) {
        val body = response.body?.string()
        // A missing or empty body is reported as EmptyResponse; invalid JSON is reported as the
        // decoder's exception.
        if (body.isNullOrEmpty()) { reportError(EmptyResponse); return }
        try {
            handleBidResponse(json.decodeFromString(BidResponse.serializer(), body))
        } catch (e: Exception) {
            reportError(e)
        }
    }

    private fun onBidFailure(e: IOException) = reportError(e)

    private fun handleBidResponse(response: BidResponse) {
        // Only the first bid of the first seat is used.
        val bid = response.seatbid?.firstOrNull()?.bid?.firstOrNull()
        if (bid == null) { reportError(NoBidError); return }
        val admJson = bid.adm
        if (admJson.isNullOrEmpty()) { reportError(EmptyResponse); return }
        // Stored before the markup is decoded, so it stays set even when decoding fails.
        bidId = response.bidid
        try {
            markup = json.decodeFromString(FeedAdMarkup.serializer(), admJson)
        } catch (e: Exception) {
            reportError(e)
            return
        }
        val burl = bid.burl
        if (burl != null) {
            winUrl = Uri.parse(burl)
        } else {
            // With no burl and no bid id, winUrl keeps its earlier value.
            bidId?.let { id -> winUrl = Uri.parse("${billingEndpoint()}?bidid=$id&win=1") }
        }
        val ext = bid.ext
        // Missing ext ids become empty strings.
        if (ext != null) campaign = AdObject(
            bidJson = admJson,
            campaign_id = ext.campaign_id ?: "",
            advertiser_id = ext.advertiser_id ?: "",
            ad_group_id = ext.ad_group_id ?: "",
            event_ts = System.currentTimeMillis() / 1000,
            format = AdFormat.FEED,
        )
        // markup was assigned just above, so the non-null assertion holds here.
        loadProductImage(markup!!)
        val dev = device; val app = app; val bidId = bidId
        if (dev != null && app != null && bidId != null) {
            AdEventReporter.sendBidEvent(bidFloor, bidId, adUnitId, dev, app, privacy, content)
        }
    }

    private fun loadProductImage(o: FeedAdMarkup) {
        val request = Request.Builder().url(o.image_url).build()
        // A new OkHttpClient serves each download; the callback wrapper hands a Bitmap or null to
        // the next step.
        OkHttpClient().newCall(request).enqueue(HttpCallback { bitmap ->
            onProductImageLoaded(o, bitmap)
        })
    }

    private fun onProductImageLoaded(o: FeedAdMarkup, bitmap: Bitmap?) {
        if (bitmap == null) { reportError(IOException("Failed to load product image")); return }
        productImage = bitmap
        val materialUrl = o.material_url
        // Without a material URL, readiness depends on the product image alone; otherwise it waits
        // for the second download.
        if (materialUrl.isNullOrEmpty()) {
            scope.launch {
                isReady = true
                readyAt = Date()
                delegate?.onAdLoaded(this@EvmetoFeedAd)
            }
        } else {
            val request = Request.Builder().url(materialUrl).build()
            OkHttpClient().newCall(request).enqueue(HttpCallback { bg ->
                onMaterialImageLoaded(bg)
            })
        }
    }

    /**
     * A null second image still marks the ad ready, leaving materialImage null.
     */
    private fun onMaterialImageLoaded(bitmap: Bitmap?) {
        materialImage = bitmap
        scope.launch {
            isReady = true
            readyAt = Date()
            delegate?.onAdLoaded(this@EvmetoFeedAd)
        }
    }

    private fun reportError(e: Throwable) {
        // Failures are delivered on the main scope; nothing arrives if the delegate is unset at
        // that moment.
        scope.launch { delegate?.onAdFailedToLoad(this@EvmetoFeedAd, e) }
    }

    private companion object {
        /**
         * Both endpoints read EvmetoSDK.endpoint on each call, so a changed endpoint applies to
         * the next request.
         */
        fun bidEndpoint(): String = EvmetoSDK.endpoint + "/bid"

        fun billingEndpoint(): String = EvmetoSDK.endpoint + "/v1/billing"
    }
}
