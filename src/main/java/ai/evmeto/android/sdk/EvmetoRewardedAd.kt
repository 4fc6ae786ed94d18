/*
 * Loads one rewarded ad at a time on either of two paths and reports its lifecycle to the backend.
 * On the web-view path, load() chains user-agent lookup, advertising-id lookup and sendBidRequest,
 * which posts an OpenRTB request whose response is parsed in handleBidResponse and passed to
 * RewardedAdLoadAction. After that, show() opens EvmetoWebViewActivity and registers this object
 * under a session id, so the activity calls back through the WebViewEventListener methods. The
 * context fields filled during loading (device, app, user, bid and raw bid JSON) are shared state
 * read by show() and every callback. Each reporting callback skips its report when a field it
 * needs is null.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdType
import ai.evmeto.ads.AdvertisingIdHelper
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BidRequest
import ai.evmeto.ads.BidResponse
import ai.evmeto.ads.Content
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.ads.Rewarded
import ai.evmeto.ads.FailureNotifier
import ai.evmeto.ads.FullscreenAdDelegate
import ai.evmeto.ads.HttpHelper
import ai.evmeto.ads.Impression
import ai.evmeto.ads.InternalError
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.NoBidError
import ai.evmeto.ads.NoDataError
import ai.evmeto.ads.EvmetoRequests
import ai.evmeto.ads.RewardedAdLoadAction
import ai.evmeto.ads.RewardedAdClosedHandler
import ai.evmeto.ads.User
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.WebViewEventListener
import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.android.sdk.Internal.extractRawBidsFlat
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import okhttp3.Call
import okhttp3.Response

 /**
  * Closing cancels the scope's pending work and clears the delegate, so no further callbacks
  * reach the old delegate; a later load() runs and reports to the delegate set then.
  *
  * `delegate` + `load()` is the web-view path: the bid's adm is a page (or zip bundle) URL shown
  * in EvmetoWebViewActivity, the creative closes itself, and the reward is granted on close.
  * `load(listener)` takes the native full-screen path: an OpenRTB request for [adSize] and
  * [creativeTypes], a countdown (90 s when the ad sets no minimum), and the reward only when the
  * ad is closed after it. `show(activity)` shows whichever path holds the loaded ad.
  */
 class EvmetoRewardedAd(internal val adUnitId: String, bidFloor: Double = 0.0, adSize: EvmetoAdSize? = null, creativeTypes: Set<CreativeType> = emptySet()) : WebViewEventListener {

     private companion object {
         /**
          * Unknown keys are skipped so that response fields missing from the BidResponse model do
          * not throw into the decoding catch and fail the load.
          */
         fun configureJson(builder: JsonBuilder) {
             builder.ignoreUnknownKeys = true
         }

         /**
          * The getter runs on every access, so a changed EvmetoSDK.endpoint is picked up by the
          * next request.
          */
         val BID_ENDPOINT: String get() {
             return "${EvmetoSDK.endpoint}/bid"
         }

         /**
          * The failure is relayed through the ad's scope, so the listener hears of it on the Main
          * dispatcher.
          */
         fun handleBidFailure(ad: EvmetoRewardedAd, call: Call, e: IOException) {
             val msg = "Bid Request failed: ${e.message}"
             ad.scope.launch { FailureNotifier(ad, e).notifyFailure() }
         }

         /**
          * The body is read once as a string and parsed once into a tree, which serves both the
          * typed decode and the raw-bid extraction. A null or empty body fails with NO_DATA, and
          * any parse or decode exception takes the catch branch.
          */
         private fun handleBidResponse(ad: EvmetoRewardedAd, response: Response) {
             val responseString = response.body?.string()

             if (responseString.isNullOrEmpty()) {
                 ad.scope.launch { FailureNotifier(ad, NoDataError.NO_DATA).notifyFailure() }
                 return
             }

             try {
                 val element = ad.json.parseToJsonElement(responseString)
                 val bidsResponse = ad.json.decodeFromJsonElement(BidResponse.serializer(), element)

                 // Only the first raw bid is kept, as a one-element array. If none can be
                 // extracted, the array stays null (load() cleared it), and later event reports
                 // that need it are skipped.
                 val firstRawBid = extractRawBidsFlat(element).firstOrNull()
                 if (firstRawBid != null) {
                     ad.bidsRawJson = JsonArray(listOf(firstRawBid))
                 }

                 // Only the first bid of the first seatbid counts. For example, seatbid [{bid:
                 // []}, {bid: [b]}] yields null here and reports NO_BID, even though the second
                 // seatbid holds a bid.
                 val bid = bidsResponse.seatbid?.firstOrNull()?.bid?.firstOrNull()
                 val adMarkup = bid?.adm

                 if (bid == null || adMarkup == null) {
                     ad.scope.launch { FailureNotifier(ad, NoBidError.NO_BID).notifyFailure() }
                     return
                 }

                 // A usable bid is handed to RewardedAdLoadAction inside the main-thread scope.
                 ad.scope.launch {
                     RewardedAdLoadAction(ad, bid, adMarkup, bidsResponse).execute()
                 }

             } catch (e: Exception) {
                 val msg = "Decoding error: ${e.message}"
                 ad.scope.launch { FailureNotifier(ad, e).notifyFailure() }
             }
         }

         /**
          * This is the middle step of the load chain: it runs after the user agent is known and
          * starts the bid request once the advertising id arrives.
          */
         private fun requestAdvertisingId(ad: EvmetoRewardedAd, userAgent: String) {
             AdvertisingIdHelper.getAdvertisingId {
                 advertisingId -> sendBidRequestForAdID(ad, userAgent, advertisingId)
             }
         }

         private fun sendBidRequestForAdID(ad: EvmetoRewardedAd, userAgent: String, advertisingId: String) {
             ad.sendBidRequest(userAgent, advertisingId)
         }
     }

     /**
      * Receives callbacks on both paths. It is replaced by load(listener) and cleared by web-view
      * close, destroy() and handleClosed().
      */
     var delegate: EvmetoRewardedAdListener? = null

     /**
      * Read by sendBidRequest on the web-view path and copied into core at each load(listener). A
      * value of 0 or less is left out of the impression.
      */
     var bidFloor: Double = bidFloor

     /**
      * True when either path holds an ad, so a ready native ad makes this true even while a
      * web-view load is pending.
      */
     val isReady: Boolean
         get() = ready || core.isReady
     /** Set once a web-view load has its bid; cleared by show(). */
     internal var ready = false

     /** The native full-screen path (load(listener)). */
     private val core = FullscreenAdDelegate(adUnitId, AdFormat.REWARD, bidFloor, adSize, creativeTypes)
     /**
      * These bid and context fields are filled during loading. Each callback copies them to locals
      * before its null checks, so it works on one consistent snapshot.
      */
     internal var bidId: String? = null
     internal var admUrl: Uri? = null
     internal var billingPixelUrl: Uri? = null

     internal var adObject: AdObject? = null
     internal var bidsRawJson: JsonArray? = null
     internal var deviceInfo: DeviceInfo? = null
     internal var appInfo: AppInfo? = null
     /**
      * Holds the advertising id from the last bid request; onWebViewShown sends it with the
      * user-profile update.
      */
     private var adID: String = ""
     internal var userInfo: User? = null
     internal var contentInfo: Content? = null

     /**
      * Load start, content-ready and shown timestamps feed the show metrics and the duration
      * reported on click or close.
      */
     private var loadStartTime: Date? = null
     internal var loadEndTime: Date? = null
     private var shownTime: Date? = null

     /**
      * SupervisorJob keeps one failed child from cancelling the others. Closing uses
      * cancelChildren rather than cancel, so the scope stays usable for the next load.
      */
     internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
     private val json = Json { configureJson(this) }

     /**
      * Rebuilt on every access from the current SDK endpoint.
      */
     internal val billingEndpointBase: String get() {
         return "${EvmetoSDK.endpoint}/v1/billing"
     }

     /**
      * Billing is posted with full context when every piece is known; with only the pixel URL, it
      * falls back to a plain GET. The profile update and event timestamp need the raw bids and are
      * skipped without them.
      */
     override fun onWebViewShown(activity: EvmetoWebViewActivity) {
         val msg = "Rewarded ad view displayed for unit: $adUnitId"
         shownTime = Date()
         delegate?.onAdShown(this)

         val billingUrlLocal = billingPixelUrl
         val deviceInfoLocal = deviceInfo
         val appInfoLocal = appInfo
         val bidsRawLocal = bidsRawJson

         if (billingUrlLocal != null && deviceInfoLocal != null && appInfoLocal != null && bidsRawLocal != null) {
             EvmetoRequests.postAdEvent(
                 billingUrlLocal,
                 deviceInfoLocal,
                 appInfoLocal,
                 bidsRawLocal,
                 userInfo, contentInfo
             )
         } else if (billingUrlLocal != null) {
             val msg = "Billing Pixel fired but missing context data. Using GET fallback."
             HttpHelper.get(billingUrlLocal)
         }

         val bidsRaw = bidsRawJson ?: return

         // Whole seconds since the epoch, truncated; for example, 12_345 ms gives 12.
         adObject?.event_ts = System.currentTimeMillis() / 1000
         EvmetoRequests.updateUserProfile(adID, bidsRaw, userInfo)
     }

     /**
      * The close is reported through the click endpoint with the event "close" when every context
      * field is present. The reward and onAdClosed then fire whether or not that report was sent.
      */
     override fun onWebViewClosed(activity: EvmetoWebViewActivity) {

         val bidId = this.bidId
         val deviceInfo = this.deviceInfo
         val appInfo = this.appInfo
         val adObject = this.adObject
         val bidsRawJson = this.bidsRawJson

         if (bidId != null && deviceInfo != null && appInfo != null && adObject != null && bidsRawJson != null) {
             val encodedClickId =  EvmetoRequests.encodeTrackingPayload(bidId, adObject.campaign_id)
             // Integer division truncates: shown 4_500 ms earlier gives 4. The value is 0 if
             // onWebViewShown never ran.
             val showDurationSec = shownTime?.let { ((Date().time - it.time) / 1000).toInt() } ?: 0

             EvmetoRequests.reportAdClick(
                 bidId = bidId,
                 encodedClickId,
                 showDurationSec,
                 "rewarded_ad",
                 "close_button",
                 deviceInfo,
                 appInfo,
                 bidsRawJson,
                 userInfo,
                 "close",
                 null
             )
         }

         // Reward comes before closed, and only then is the delegate dropped and pending scope
         // work cancelled. Reordering these lines would lose callbacks.
         delegate?.onUserEarnedReward(this, EvmetoReward.standard)
         delegate?.onAdClosed(this)
         delegate = null
         scope.coroutineContext.cancelChildren()
     }

     override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?, clickEvent: String?, targetUrl: String?) {

         logClick(clickId, clickEvent, targetUrl)
         delegate?.onAdClicked(this)
     }

     /**
      * Reports three intervals in seconds. For example, content ready 1_200 ms after load start
      * and this call 300 ms later give 1.2, 0.3 and 1.5. The report is skipped if loadEndTime or
      * any context field is missing.
      */
     override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) {
         val loadStart = loadStartTime
         val contentReadyTs = loadEndTime
         val deviceInfo = this.deviceInfo
         val appInfo = this.appInfo
         val bidsRaw = this.bidsRawJson

         if (loadStart == null || contentReadyTs == null || deviceInfo == null || appInfo == null || bidsRaw == null) {
             return
         }

         val fullScreenTs = Date()

         val tLoadNetwork = (contentReadyTs.time - loadStart.time) / 1000.0
         val tRender = (fullScreenTs.time - contentReadyTs.time) / 1000.0
         val tTotal = (fullScreenTs.time - loadStart.time) / 1000.0

         EvmetoRequests.postAdShowMetrics(
             tLoadNetwork,
             tRender,
             tTotal,
             adUnitId,
             deviceInfo,
             appInfo,
             bidsRaw,
             userInfo,
             contentInfo
         )
     }

     /**
      * Needs EvmetoSDK.initialize() first. That failure is delivered synchronously on the caller's
      * thread, not via the scope.
      */
     fun load() {

         if (!EvmetoSDK.isInitialized) {
             val msg = "EvmetoSDK.initialize() must be called before loading ads."
             delegate?.onAdFailedToLoad(this, InternalError("SDK not initialized"))
             return
         }

         // Clearing these fields makes isReady depend on the new bid for the web-view path, though
         // a loaded native ad can still keep it true.
         ready = false
         // A bid without ext or raw bids must not report with the previous ad's.
         adObject = null; bidsRawJson = null
         loadStartTime = Date()

         val msgLoad = "Loading rewarded ad for Unit ID: $adUnitId"

         // The rest of loading is asynchronous, and results reach the delegate only through later
         // callbacks.
         UserAgent.requestUserAgent { userAgent ->
             requestAdvertisingId(this, userAgent)
         }
     }

     /**
      * If both paths hold an ad, the web-view ad wins, because the native branch runs only while
      * the web-view flag is false.
      */
     fun show(activity: Activity?) {
         // An ad loaded with load(listener) is presented by the native full-screen host. Unlike
         // the interstitial, a reward callback is passed; it goes to whatever listener is current
         // when the reward fires.
         if (!ready && core.isReady) {
             core.show(
                 activity,
                 onShown = { delegate?.onAdShown(this) },
                 onClosed = RewardedAdClosedHandler(this),
                 onRewardEarned = { delegate?.onUserEarnedReward(this, EvmetoReward.standard) }
             )
             return
         }

         // These guards return silently, and the delegate gets no callback.
         if (activity == null) {
             val msg = "No Activity to present the rewarded ad."
             return
         }
         if (activity.isFinishing || activity.isDestroyed) {
             val msg = "Cannot show rewarded ad: Activity is finishing or already destroyed."
             return
         }
         if (!isReady) {
             val msg = "Attempted to show rewarded ad that is not ready."
             return
         }

         val admUri = admUrl ?: run {
             val msg = "Attempted to show rewarded ad but admURL is missing"
             return
         }

         // Cleared before the activity starts, so a second show() for the same ad fails the
         // readiness check.
         ready = false

         val sessionId = UUID.randomUUID().toString()
         // The map holds only a weak reference, so registering for activity callbacks does not
         // keep this ad alive.
         EvmetoWebViewActivity.listeners[sessionId] = WeakReference(this)

         // Context goes to the activity as JSON strings, and each null field is simply omitted
         // from the extras.
         val intent = Intent(activity, EvmetoWebViewActivity::class.java).apply {
             putExtra("session_id", sessionId)
             putExtra("ad_unit_id", adUnitId)
             putExtra("ad_url", admUri.toString())

             deviceInfo?.let {
                 putExtra("device_json", json.encodeToString(DeviceInfo.serializer(), it))
             }
             appInfo?.let {
                 putExtra("app_json", json.encodeToString(AppInfo.serializer(), it))
             }
             adObject?.let{
                 putExtra("ad_object_json", json.encodeToString(AdObject.serializer(), it))
             }
             bidsRawJson?.let {
                 putExtra("bids_raw_json", json.encodeToString(JsonElement.serializer(), it))
             }
             bidId?.let { putExtra("bid_id", it)}
             putExtra("is_interactive", true)
         }

         activity.startActivity(intent)
     }

     /**
      * Fetch the next ad on the native full-screen path. [listener] receives the load result.
      */
     fun load(listener: EvmetoRewardedAdListener?) {
         // The load result goes to the listener captured here, even if delegate is reassigned
         // before the load finishes.
         delegate = listener
         core.bidFloor = bidFloor
         core.load(
             onLoaded = { listener?.onAdLoaded(this) },
             onFailed = { error -> listener?.onAdFailedToLoad(this, error) }
         )
     }

     /**
      * Discard the loaded ad and drop the listener.
      */
     fun destroy() {
         ready = false
         core.destroy()
         delegate = null
     }

     /**
      * The delegate is cleared before the call, so a listener that starts a new load(listener)
      * inside onAdClosed keeps its new registration.
      */
     internal fun handleClosed() {
         val closedListener = delegate
         delegate = null
         closedListener?.onAdClosed(this)
     }

     /**
      * Builds device, app, content and user context and stores it for the later callbacks. It then
      * reports the load and posts the bid. A null versionName becomes "1.0".
      */
     fun sendBidRequest(userAgent: String, adId: String) {
         val sdk = EvmetoSDK
         val packageName = sdk.appContext.packageName
         val appVersion = sdk.appContext.packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
         adID = adId

         val device = DeviceInfo(
             adid = adId,
             ua = userAgent,
             ip = "",
             os = "Android",
             osv = Build.VERSION.RELEASE,
             model = Build.MODEL,
             connection = NetworkMonitor.describeTransport(NetworkMonitor.networkCapabilities)
         )

         val contentContext = sdk.contentContext?.let { cc ->
             Content(series_name = cc.seriesName, episode_number = cc.episodeNumber, url = cc.url)
         }

         val app = AppInfo(bundle = packageName, ver = appVersion, sdkVer = sdk.version, content = contentContext)

         deviceInfo = device
         appInfo = app
         contentInfo = contentContext

         // There is a single impression with id "1". The bid floor is sent only when positive: 0.0
         // becomes null, and 0.5 stays 0.5.
         val impression = Impression("1", adUnitId, null, Rewarded(), bidfloor = bidFloor.takeIf { it > 0 }, ad_type = AdType.REWARDED)

         val privacy = sdk.privacyContext
         val userContext = privacy?.let { User(user_id = it.userId, hashed_email = it.email, is_paid_user = it.isPaidUser, age = it.age) }
         userInfo = userContext

         val bidRequest = BidRequest(id = UUID.randomUUID().toString(), app = app, device = device, imp = listOf(impression), user = userInfo)

         // Both values were assigned just above, so the non-null assertions hold.
         EvmetoRequests.reportAdLoad(bidFloor, adUnitId, deviceInfo!!, appInfo!!, userInfo, contentInfo)

         try {
             val jsonBody = json.encodeToString(BidRequest.serializer(), bidRequest)
             val url = Uri.parse(BID_ENDPOINT)
             if (url == Uri.EMPTY) {
                 return
             }

             val headers = mutableMapOf<String, String>()
             // The API key header is added only when the SDK has a key.
             sdk.apiKey?.let { headers["X-API-Key"] = it }

             val msg = "Sending Bid Request"
             HttpHelper.post(uri = url, json = jsonBody, headers = headers, onSuccess = { response ->
                 handleBidResponse(this, response)
             }, onFailure = { call, e ->
                 handleBidFailure(this, call, e)
             })
         } catch (e: Exception) {
             // Encoding or URL errors raised before the post are reported through the scope, like
             // network failures.
             scope.launch { FailureNotifier(this@EvmetoRewardedAd, e).notifyFailure() }
         }
     }

     /**
      * A click id supplied by the creative takes precedence over the encoded bid and campaign
      * payload. The event name takes precedence over a store name classified from the target URL,
      * and the name is null when both are absent.
      */
     private fun logClick(clickId: String?, event: String?, targetUrl: String?) {
         val bidId = bidId
         val deviceInfo = deviceInfo
         val appInfo = appInfo
         val adObject = adObject
         val bidsRawJson = bidsRawJson

         val msg = "RewardedAd: logClick called — bidId=$bidId, clickId=$clickId, adObject=${adObject?.campaign_id}"

         if (bidId == null || deviceInfo == null || appInfo == null || adObject == null || bidsRawJson == null) {
             return
         }

         val showDurationSec = shownTime?.let { ((Date().time - it.time) / 1000).toInt() } ?: 0

         val encodedClickId = clickId ?: EvmetoRequests.encodeTrackingPayload(bidId, adObject.campaign_id)

         val adType = "rewarded_ad"
         val adPosition = "rewarded_ad"

         val resolvedStoreName = event ?: targetUrl?.let { EvmetoRequests.classifyStoreUrl(it) }

         EvmetoRequests.reportAdClick(bidId, encodedClickId, showDurationSec, adType, adPosition, deviceInfo, appInfo, bidsRawJson, userInfo, resolvedStoreName, targetUrl)
     }

 }
