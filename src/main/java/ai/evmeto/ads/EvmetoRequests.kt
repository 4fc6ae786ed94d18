/*
 * Gathers the ad-related backend calls. Each report or update method launches its work on one
 * shared IO coroutine scope and returns at once. The plain helpers build endpoints, auth headers,
 * click URLs, store classes and tracking payloads. The SupervisorJob keeps one failed request from
 * cancelling the scope for the others. The shared json instance ignores unknown keys, and
 * UserProfileUpdateJob also uses it to encode its payload.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK

import android.net.Uri
import android.util.Base64

import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement

/**
 * Request helper for the backend API.
 */
internal object EvmetoRequests {
    private fun configureJson(builder: JsonBuilder) {
        // Decoding skips response fields that the target class does not declare instead of
        // throwing.
        builder.ignoreUnknownKeys = true
    }
    val json = Json {
        configureJson(this)
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun encodeTrackingPayload(bidId: String, campaignId: String): String {
        val payload = ClickIdPayload(
            bid_id = bidId,
            campaign_id = campaignId,
            ts = System.currentTimeMillis(),
        )

        // The payload carries the current epoch-millisecond time, so two calls with the same IDs
        // give different strings. NO_WRAP keeps the Base64 result on one line with no trailing
        // newline.
        val bytes = json.encodeToString(payload).toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun buildAuthHeaders(): LinkedHashMap<String, String> {
        val headers = LinkedHashMap<String, String>()
        // Without an API key the map stays empty, and requests go out with no X-API-Key header.
        EvmetoSDK.apiKey?.let { headers["X-API-Key"] = it }
        return headers
    }

    fun postAdEvent(
        uri: Uri,
        device: DeviceInfo,
        app: AppInfo,
        adObject: JsonArray,
        user: User?,
        content: Content?,
    ) {
        scope.launch {
            FireBillingPixel(device, app, adObject, user, content, uri)()
        }
    }

    fun postAdShowMetrics(
        responseArrivedSeconds: Double,
        creativeRenderSeconds: Double,
        renderE2eSeconds: Double,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        adObject: JsonArray,
        user: User?,
        content: Content?,
    ) {
        scope.launch {
            sendAdShowMetrics(responseArrivedSeconds, creativeRenderSeconds, renderE2eSeconds, adUnitId, device, app, adObject, user, content)
        }
    }

    fun updateUserProfile(
        adid: String,
        adObject: JsonArray,
        user: User?, ) {
        // An empty advertising ID skips the update; fetchAdvertisingId returns one when tracking
        // is limited or the lookup fails.
        if (adid.isEmpty()) return

        scope.launch {
            UserProfileUpdateJob(adid, adObject, user).run()
        }
    }

    fun reportAdLoad(
        bidFloor: Double,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        user: User?,
        content: Content?,
    ){
        scope.launch {
            sendAdLoadRequest(bidFloor, adUnitId, device, app, user, content)
        }
    }

    /**
     * The path is appended to EvmetoSDK.getEndpoint() exactly as returned.
     */
    fun adsLoadingEndpoint(): String {
        val endpoint = EvmetoSDK.endpoint
        return "$endpoint/logging/adsloading"
    }

    fun userProfileEndpoint(): String {
        val endpoint = EvmetoSDK.endpoint
        return "$endpoint/user_profile/update"
    }

    fun appendClickId(url: String, clickId: String): String {
        // Example: appendClickId("shop/p?a=1", "c9") gives "shop/p?a=1&click_id=c9", and "shop/p"
        // gives "shop/p?click_id=c9". The clickId is inserted exactly as passed.
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}click_id=$clickId"
    }

    fun classifyStoreUrl(url: String): String {
        val lower = url.lowercase()
        // This is a substring match on the lowercased URL, so a word anywhere in host, path or
        // query counts. The Shopify check runs first and wins over the Play Store check.
        val isShopify =
            lower.contains("shopify.com") ||
                    lower.contains("myshopify.com") ||
                    lower.contains("acmegems") ||
                    lower.contains("acme-apparel")
        if (isShopify) return "shopify"
        if (lower.contains("play.google.com")) return "google_play"
        return "others"
    }

    fun reportAdClick(
        bidId: String,
        clickId: String,
        playbackSecond: Int,
        clickContext: String,
        clickedTarget: String,
        device: DeviceInfo,
        app: AppInfo,
        adObject: JsonElement,
        user: User?,
        clickEvent: String?,
        targetUrl: String?,
    ){
        scope.launch {
            sendBannerClick(
                bidId,
                clickId,
                playbackSecond,
                clickContext,
                clickedTarget,
                clickEvent,
                targetUrl,
                device,
                app,
                adObject,
                user
            )
        }
    }

    fun reportAdImpression(
        bidFloor: Double,
        requestId: String?,
        adUnitId: String,
        device: DeviceInfo,
        app: AppInfo,
        adObject: JsonElement,
        user: User?,
        content: Content?,
    ){
        scope.launch {
            SendAdLoadReceived(bidFloor, requestId, adUnitId, device, app, adObject, user, content)()
        }
    }

}
