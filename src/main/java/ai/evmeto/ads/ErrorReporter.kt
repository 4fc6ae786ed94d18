package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import android.net.Uri
import kotlinx.serialization.json.Json

/**
 * Sends the SDK's failure reports (bid errors, asset, video and page failures) to the backend:
 * `POST {endpoint}/error` with an [ErrorPayload] JSON body, fire-and-forget. Until
 * [installReporter] has run, reports are only logged.
 */
internal object ErrorReporter {
    @Volatile
    private var installed = false

    private val json = Json { ignoreUnknownKeys = true }

    /** Called once by EvmetoSDK.initialize; from then on reports are sent. */
    fun installReporter() {
        installed = true
    }

    fun report(
        code: String,
        stage: String,
        msg: String,
        bid: String? = null,
        http: Int? = null,
        url: String? = null,
        adUnitId: String? = null,
    ) {
        Logger.w("error report $code/$stage: $msg")
        val endpoint = EvmetoSDK.endpoint
        if (!installed || endpoint == null) return
        try {
            val payload = ErrorPayload(
                bid, code, stage, msg, http, url, adUnitId, System.currentTimeMillis(),
                app = AdRequestFactory.buildAppInfo(null, null, null),
                device = AdRequestFactory.buildDeviceInfo(UserAgent.userAgent.orEmpty(), AdvertisingId.cachedId.orEmpty()),
            )
            HttpHelper.post(HttpHelper.client, Uri.parse("$endpoint/error"), json.encodeToString(ErrorPayload.serializer(), payload), BidLoader.buildHeaders(), null, null)
        } catch (e: Exception) {
            Logger.w("error report not sent: ${e.message}")
        }
    }

    /** A failed creative asset: [assetUrl] goes into the report's url. */
    fun sendReport(code: String, stage: String, msg: String, bid: String?, assetUrl: String? = null, adUnitId: String? = null) =
        report(code, stage, msg, bid, null, assetUrl, adUnitId)

    /** A condition worth logging that is not reported to the backend. */
    fun warn(msg: String) {
        Logger.w(msg)
    }
}
