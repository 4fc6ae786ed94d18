/*
 * Sends Evmeto ad telemetry to URLs built from EvmetoSDK.endpoint: load requests, bid receipts,
 * show timings, banner clicks, billing pixels and profile updates. Each send method returns at
 * once and does its work in a coroutine on the shared IO scope. There, payloads are either encoded
 * with the shared Json instance and posted through HttpSender, or handed to a dedicated sender
 * class. In the methods that post directly, encoding failures are caught and post failures go to
 * an onFailure lambda, so the caller never sees them. The bid-token and click_id helpers only
 * build strings and run on the caller's thread.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK

import android.net.Uri
import android.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Centralized ad event reporting to the Evmeto backend.
 */
internal object AdEventReporter {

    /**
     * Unknown keys are skipped when decoding. In this object it only encodes payloads and turns
     * AdObject into a JsonElement.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the scope or the other
     * events. Nothing here cancels the scope, so launched sends outlive their caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The endpoint is read on every call, so a change in EvmetoSDK applies to the next event.
     */
    internal fun adsLoadingEndpoint(): String = "${EvmetoSDK.endpoint}/logging/adsloading"
    private fun profileUpdateEndpoint(): String = "${EvmetoSDK.endpoint}/user_profile/update"

    // ── Bid Token ──

    /** Build a bid token from bidId and campaignId. */
    fun buildBidToken(bidId: String, campaignId: String): String {
        // Current Unix time in whole seconds, e.g. 1,699,999 ms becomes 1699. The token is this
        // payload as JSON, encoded to UTF-8 bytes and then to Base64 without line breaks.
        val expiry = System.currentTimeMillis() / 1000
        val payload = BidTokenPayload(bid = bidId, camp = campaignId, exp = expiry)
        val data = json.encodeToString(BidTokenPayload.serializer(), payload).toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    // ── Append click_id to billing URL ──

    fun appendClickId(url: String, clickId: String): String {
        // Picks the separator by whether a query already exists: "/bill" becomes
        // "/bill?click_id=7" and "/bill?a=1" becomes "/bill?a=1&click_id=7". clickId is inserted
        // exactly as given.
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}click_id=$clickId"
    }

    // ── Billing Pixel ──

    /**
     * Send a billing pixel to the given URI.
     * Launches an async coroutine and delegates to [BillingPixelSender].
     */
    fun sendToUri(
        uri: Uri,
        device: DeviceInfo,
        app: AppInfo,
        adObject: AdObject,
        adContext: User?,
        content: Content?,
    ) {
        // The pixel is sent in the background, and BillingPixelSender receives the URI unchanged.
        scope.launch {
            BillingPixelSender(device, app, adObject, adContext, content, uri).send()
        }
    }

    // ── Ad Show Metrics ──

    /**
     * Send ad show timing metrics.
     *
     * The durations are given in seconds and sent in milliseconds.
     */
    fun sendAdShowMetrics(
        loadSeconds: Double,
        showSeconds: Double,
        totalSeconds: Double,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        adObject: AdObject,
        adContext: User?,
        content: Content?,
    ) {
        scope.launch {
            // Seconds become milliseconds, e.g. loadSeconds 1.25 is sent as 1250.0. The timestamp
            // is taken when the coroutine runs, not when the method was called.
            val payload = AdShowMetricsPayload(
                timestamp = System.currentTimeMillis(),
                ad_response_arrived_latency = loadSeconds * 1000,
                ad_creative_render_latency = showSeconds * 1000,
                ad_render_e2e_latency = totalSeconds * 1000,
                ad_unit_id = adUnitId,
                device = device,
                app = app,
                ad_object = adObject,
                user = adContext,
                content = content
            )

            val uri = Uri.parse(adsLoadingEndpoint())
            if (uri == Uri.EMPTY) return@launch

            try {
                val jsonString = json.encodeToString(AdShowMetricsPayload.serializer(), payload)
                "Sending Ad Show Metrics for AdUnit: ${payload.ad_unit_id}"
                // Posts with a 12 second timeout. A failed post only reaches the onFailure lambda,
                // while the catch covers errors from encoding.
                HttpSender.post(uri, jsonString, onFailure = { _, e ->
                    "Failed to send Ad Show Metrics: ${e.message}"
                }, timeoutSeconds = 12)
            } catch (e: Exception) {
                "Failed to prepare ad show metrics: ${e.message}"
            }
        }
    }

    // ── User Profile Update ──

    /**
     * Send a user profile update for the given idfv and ad object.
     */
    fun sendProfileUpdate(idfv: String, adObject: AdObject) {
        // An empty idfv returns before any coroutine starts, so no request is made.
        if (idfv.isEmpty()) return

        scope.launch {
            val uri = Uri.parse(profileUpdateEndpoint())
            if (uri == Uri.EMPTY) return@launch

            // The ad object is embedded as a JsonElement built with the same Json instance, and
            // the third field is always null here.
            val payload = UserProfileUpdateRequest(idfv, json.encodeToJsonElement(AdObject.serializer(), adObject), null)

            try {
                val jsonString = json.encodeToString(UserProfileUpdateRequest.serializer(), payload)
                "Sending User Profile Update"
                HttpSender.post(uri, jsonString, onFailure = { _, e ->
                    "Failed to update user profile: ${e.message}"
                }, timeoutSeconds = 12)
            } catch (e: Exception) {
                "Failed to encode user profile update: ${e.message}"
            }
        }
    }

    // ── Ad Event ──

    /**
     * Send an ad load request event.
     */
    fun sendAdEvent(
        bidFloor: Double,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        adContext: User?,
        content: Content?,
    ) {
        scope.launch {
            // Building and posting the request is left to AdLoadRequestSender; this method only
            // moves the work off the caller's thread.
            AdLoadRequestSender(
                bidFloor = bidFloor,
                adUnitId = adUnitId,
                device = device,
                app = app,
                user = adContext,
                content = content
            ).send()
        }
    }

    /**
     * Send an ad load received event for a bid.
     */
    fun sendBidEvent(
        bidFloor: Double,
        bidId: String,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        adContext: User?,
        content: Content?,
    ) {
        scope.launch {
            // Same pattern as sendAdEvent with the bidId added, delegated to AdLoadReceivedSender.
            AdLoadReceivedSender(
                bidFloor = bidFloor,
                bidId = bidId,
                adUnitId = adUnitId,
                device = device,
                app = app,
                user = adContext,
                content = content
            ).send()
        }
    }

    // ── Banner Click ──

    /**
     * Send click event from banner ad view interaction.
     */
    fun sendBannerClick(
        bidId: String,
        clickId: String,
        playbackSecond: Int,
        clickContext: String,
        clickedTarget: String,
        device: DeviceInfo,
        app: AppInfo,
        adObject: AdObject,
    ) {
        scope.launch {
            // With an endpoint path of "/v1/logging/adsloading", the click URL path becomes
            // "/v1/logging/click". The scheme, host and query of the endpoint are kept.
            val baseUri = Uri.parse(adsLoadingEndpoint())
            if (baseUri == Uri.EMPTY) return@launch

            // Replace last path segment with "click"
            val clickUri = baseUri.buildUpon().path(
                baseUri.path?.substringBeforeLast("/") ?: ""
            ).appendPath("click").build()
            if (clickUri == Uri.EMPTY) return@launch

            // Unlike the show-metrics payload, user is always sent as null here, and the ad object
            // is pre-encoded to a JsonElement.
            val clickMessage = ClickMessage(
                timestamp = System.currentTimeMillis(),
                bid_id = bidId,
                click_id = clickId,
                ad_playback_second = playbackSecond,
                click_context = clickContext,
                clicked_target = clickedTarget,
                device = device,
                app = app,
                ad_object = json.encodeToJsonElement(AdObject.serializer(), adObject),
                user = null,
            )

            try {
                val jsonString = json.encodeToString(ClickMessage.serializer(), clickMessage)
                "Sending Banner Click for BidID: ${clickMessage.bid_id}"
                HttpSender.post(clickUri, jsonString, onFailure = { _, e ->
                    "Failed to send banner click: ${e.message}"
                }, timeoutSeconds = 12)
            } catch (e: Exception) {
                "Failed to encode banner click: ${e.message}"
            }
        }
    }
}
