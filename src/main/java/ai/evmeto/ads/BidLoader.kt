/*
 * Turns a caller-supplied request builder into either a loaded ad or a typed error. loadAd gets
 * the user agent, then the advertising id (cached, or fetched on AdvertisingId's scope), builds
 * the BidRequest, serializes it and posts it to the endpoint's /bid path through BidHttp. The
 * response path checks the status and body, decodes the first bid, parses its adm into AdMarkup,
 * maps creative_type to a CreativeType and renderer, and asks CreativeRendererSelector for
 * material before starting an AdSession. Each failing step goes through deliverFailure, and the
 * only state shared across loads is the json configuration and the Main scope.
 */
package ai.evmeto.ads

import ai.evmeto.ads.openrtb.Bid
import ai.evmeto.ads.openrtb.BidRequest
import ai.evmeto.ads.openrtb.BidResponse
import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoSDK
import android.net.Uri
import android.view.ViewGroup
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.Response

/**
 * Per-placement loader: builds and posts the /bid request, parses the response and
 * hands the first bid's creative to the renderer. Every failure ends in `onFailed`.
 */
internal object BidLoader {

    /**
     * Fields equal to their defaults are left out of the request body, and response fields the
     * models don't declare are skipped instead of failing the decode.
     */
    private val json: Json = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    /**
     * SupervisorJob + Main scope for delivering load results.
     *
     * The exception handler keeps uncaught coroutine failures from crashing the app.
     */
    private val scope: CoroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + LoaderExceptionHandler(CoroutineExceptionHandler)
    )

    /**
     * Main entry point — resolves the user agent and advertising id, then fetches a bid.
     */
    fun loadAd(
        buildRequest: (userAgent: String, advertisingId: String) -> BidRequest,
        onLoaded: (AdView) -> Unit,
        onFailed: (EvmetoError) -> Unit,
        isNativeRequest: Boolean,
        native: ViewGroup?,
        isNativeFlow: Boolean,
    ) {
        // Taken before the user agent and advertising id are resolved, so the start time passed to
        // the load report includes that wait.
        val requestStartMs = System.currentTimeMillis()
        UserAgent.withUserAgent { ua ->
            val completion: (String) -> Unit = { adid ->
                sendBidRequest(buildRequest, ua, onFailed, onLoaded, isNativeRequest, native, isNativeFlow, requestStartMs, adid)
            }
            // Use the cached advertising id when present, otherwise resolve it asynchronously.
            val cachedAdid = AdvertisingId.cachedId
            if (cachedAdid != null) {
                completion(cachedAdid)
            } else {
                // In this branch sendBidRequest and everything after it run inside a coroutine on
                // AdvertisingId's scope, not on the thread that delivered the user agent.
                AdvertisingId.scope.launch { completion(AdvertisingId.fetch()) }
            }
        }
    }

    private fun sendBidRequest(
        buildRequest: (userAgent: String, advertisingId: String) -> BidRequest,
        ua: String,
        onFailed: (EvmetoError) -> Unit,
        onLoaded: (AdView) -> Unit,
        isNativeRequest: Boolean,
        native: ViewGroup?,
        isNativeFlow: Boolean,
        requestStartMs: Long,
        adid: String,
    ) {
        // A throwing builder becomes InternalError with its message, or "buildRequest failed" when
        // the message is null, and no network call is made.
        val request = try {
            buildRequest(ua, adid)
        } catch (e: Exception) {
            deliverFailure(onFailed, EvmetoError.InternalError(e.message ?: "buildRequest failed"))
            return
        }
        postBidRequest(request, onLoaded, onFailed, isNativeRequest, native, isNativeFlow, requestStartMs)
    }

    /**
     * The API key header is added only when a key is set; the version header is always sent.
     */
    internal fun buildHeaders(): Map<String, String> = buildMap {
        EvmetoSDK.apiKey?.let { put("X-API-Key", it) }
        put("X-SDK-Ver", EvmetoSDK.version)
    }

    private fun postBidRequest(
        request: BidRequest,
        onLoaded: (AdView) -> Unit,
        onFailed: (EvmetoError) -> Unit,
        isNativeRequest: Boolean,
        native: ViewGroup?,
        isNativeFlow: Boolean,
        requestStartMs: Long,
    ) {
        val endpoint = EvmetoSDK.endpoint
        // A null or empty endpoint fails with InvalidRequest before any encoding.
        if (endpoint.isNullOrEmpty()) {
            deliverFailure(onFailed, EvmetoError.InvalidRequest)
            return
        }
        val bodyJson = try {
            json.encodeToString(BidRequest.serializer(), request)
        } catch (e: Exception) {
            deliverFailure(onFailed, EvmetoError.EncodingFailed)
            return
        }
        // Only the body length is logged here, not its content.
        EvmetoLog.d("EvmetoAdLoader: BidRequest JSON: ${bodyJson.length} chars")
        val headers = buildHeaders()
        EvmetoLog.d("EvmetoAdLoader: BidRequest Header: ${headers.keys}")
        // Null when the request has no impressions; it is used only to tag error reports and the
        // session.
        val tagid = request.imp.firstOrNull()?.tagid

        // The path is appended by plain string concatenation, so an endpoint that ends in a slash
        // produces a double slash.
        val uri = Uri.parse("$endpoint/bid")
        // The success callback receives the raw Response for any HTTP status; only transport
        // failures reach the IOException callback.
        BidHttp.post(
            BidHttp.client,
            uri,
            bodyJson,
            headers,
            { response -> handleBidResponse(tagid, onFailed, isNativeRequest, isNativeFlow, native, requestStartMs, onLoaded, response) },
            { _, e -> onBidRequestFailed(endpoint, tagid, onFailed, e) },
        )
    }

    /**
     * Handles the /bid HTTP response: decodes the first bid, resolves its creative type
     * and renderer, and starts resolving the creative's material.
     */
    private fun handleBidResponse(
        tagid: String?,
        onFailed: (EvmetoError) -> Unit,
        isNativeRequest: Boolean,
        isNativeFlow: Boolean,
        native: ViewGroup?,
        requestStartMs: Long,
        onLoaded: (AdView) -> Unit,
        response: Response,
    ) {
        val httpStatus = response.code
        // The body is read once here; a missing body yields null data.
        val data = response.body?.string()
        EvmetoLog.d("EvmetoAdLoader: BidResponse JSON: $data")

        // A 404, for example, is reported as bid_error with its status and fails with NoData,
        // while a 204 passes this check and then fails on the empty-body branch below.
        if (httpStatus !in 200..299) {
            EvmetoLog.d("EvmetoAdLoader: /bid returned $httpStatus")
            ErrorReporter.report("bid_error", "request", "bid endpoint returned $httpStatus", null, httpStatus, null, tagid)
            deliverFailure(onFailed, EvmetoError.NoData)
            return
        }
        if (data.isNullOrEmpty()) {
            ErrorReporter.report("bid_error", "request", "empty bid response body", null, httpStatus, null, tagid)
            deliverFailure(onFailed, EvmetoError.NoData)
            return
        }

        try {
            val bidResponse = json.decodeFromString(BidResponse.serializer(), data)

            // Only the first seatbid's first bid is used. A missing or empty list at either level
            // fails with NoFill, and this path sends nothing to ErrorReporter.
            val bid = bidResponse.seatbid?.firstOrNull()?.bid?.firstOrNull()
            if (bid == null) {
                deliverFailure(onFailed, EvmetoError.NoFill)
                return
            }

            // A malformed adm is turned into null here, so it ends in NoData instead of reaching
            // the outer catch as InternalError.
            val adMarkup = bid.adm?.let { adm ->
                try {
                    json.decodeFromJsonElement(AdMarkup.serializer(), adm)
                } catch (e: Exception) {
                    EvmetoLog.d("EvmetoAdLoader: adm parse failed: ${e.message}")
                    null
                }
            }
            if (adMarkup == null) {
                EvmetoLog.d("EvmetoAdLoader: filled bid missing/invalid adm")
                deliverFailure(onFailed, EvmetoError.NoData)
                return
            }
            val contractValue = adMarkup.creative_type
            if (contractValue == null) {
                EvmetoLog.d("EvmetoAdLoader: filled bid missing adm.creative_type")
                deliverFailure(onFailed, EvmetoError.NoData)
                return
            }
            // An unknown creative_type and a type with no renderer both fail with NoBid, unlike
            // missing markup or a missing type, which fail with NoData.
            val creativeType = CreativeType.entries.firstOrNull { it.contractValue == contractValue }
            if (creativeType == null) {
                EvmetoLog.d("EvmetoAdLoader: unsupported creative_type $contractValue")
                deliverFailure(onFailed, EvmetoError.NoBid)
                return
            }
            val renderer = CreativeRendererSelector.rendererFor(creativeType)
            if (renderer == null) {
                EvmetoLog.d("EvmetoAdLoader: no renderer for $creativeType")
                deliverFailure(onFailed, EvmetoError.NoBid)
                return
            }

            // The first callback continues the load, and the second reports and fails it. The
            // third only reports a single asset's URL and message and never calls onFailed.
            CreativeRendererSelector.renderCreative(
                adMarkup,
                creativeType,
                isNativeRequest,
                { material ->
                    launchCreative(
                        creativeType, renderer, adMarkup, bid, tagid, isNativeFlow,
                        isNativeRequest, native, requestStartMs, onLoaded, material,
                    )
                },
                { msg -> onMaterialFailed(creativeType, bid, adMarkup, tagid, onFailed, msg) },
                { failedUrl, msg -> onAssetLoadFailed(bid, tagid, failedUrl, msg) },
            )
        } catch (e: Exception) {
            // This catch covers the BidResponse decode and anything thrown synchronously by the
            // steps above, including the renderCreative call itself.
            EvmetoLog.d("EvmetoAdLoader: decode error: ${e.message}")
            ErrorReporter.report("bid_error", "request", "bid response decode failed: ${e.javaClass.simpleName}: ${e.message}", null, httpStatus, null, tagid)
            deliverFailure(onFailed, EvmetoError.InternalError(e.message ?: "decode"))
        }
    }

    private fun launchCreative(
        creativeType: CreativeType,
        renderer: AdCreative,
        adMarkup: AdMarkup,
        bid: Bid,
        tagid: String?,
        isNativeFlow: Boolean,
        isNativeRequest: Boolean,
        native: ViewGroup?,
        requestStartMs: Long,
        onLoaded: (AdView) -> Unit,
        material: ResolvedMaterial,
    ) {
        // A null tagid is stored in the session as an empty string.
        val session = AdSession(
            creativeType,
            renderer,
            adMarkup,
            material,
            bid.id,
            tagid ?: "",
        )
        // The load report runs on the Main scope, after material has been resolved.
        scope.launch {
            LoadReportCoroutine(isNativeFlow, renderer, isNativeRequest, native, session, requestStartMs, onLoaded).report()
        }
    }

    private fun onMaterialFailed(
        creativeType: CreativeType,
        bid: Bid,
        adMarkup: AdMarkup,
        tagid: String?,
        onFailed: (EvmetoError) -> Unit,
        msg: String?,
    ) {
        // For example, msg "timeout" adds ": timeout" after the creative type, while a null msg
        // adds nothing; the reported URL is the asset's creative_url and may be null.
        ErrorReporter.report("asset", "load", "material resolve failed for $creativeType${msg?.let { ": $it" } ?: ""}", bid.id, null, adMarkup.asset?.creative_url, tagid)
        deliverFailure(onFailed, EvmetoError.NoData)
    }

    private fun onAssetLoadFailed(
        bid: Bid,
        tagid: String?,
        failedUrl: String,
        msg: String,
    ) {
        // Only reports; the load carries on, and onFailed is not called here.
        ErrorReporter.report("asset", "load", msg, bid.id, null, failedUrl, tagid)
    }

    private fun onBidRequestFailed(
        endpoint: String,
        tagid: String?,
        onFailed: (EvmetoError) -> Unit,
        e: IOException,
    ) {
        EvmetoLog.d("EvmetoAdLoader: bid request failed: ${e.message}")
        // No response exists here, so the status is null and the reported URL is the endpoint plus
        // /bid.
        ErrorReporter.report("bid_failed", "request", "${e.javaClass.simpleName}: ${e.message}", null, null, "$endpoint/bid", tagid)
        // Fails with the exception message, or "network" when it has none.
        deliverFailure(onFailed, EvmetoError.InternalError(e.message ?: "network"))
    }

    /** Hands the error to the caller on the main-thread scope. */
    private fun deliverFailure(onFailed: (EvmetoError) -> Unit, error: EvmetoError) {
        scope.launch { ErrorNotifyCoroutine(onFailed, error).notifyError() }
    }
}
