/*
 * Reports an ad load request for an ad unit. It uses the same URL derivation and send path as the
 * valid-response report, ending in ad_load_request, and its message carries only the timestamp,
 * bid floor, ad unit id, device, app, user and content.
 */
package ai.evmeto.ads

import android.net.Uri
import kotlinx.serialization.encodeToString

// AD LOAD REQUEST

internal class AdLoadRequestSender(
    private val bidFloor: Double,
    private val adUnitId: String,
    private val device: DeviceInfo,
    private val app: AppInfo,
    private val user: User?,
    private val content: Content?,
) {
    fun send() {
        val json = AdEventReporter.json
        val baseUrl = Uri.parse(AdEventReporter.adsLoadingEndpoint())
        if (baseUrl == Uri.EMPTY) {
            return
        }
        var baseBuilder = baseUrl.buildUpon()
        // Replaces the endpoint's last path segment, so /v1/ad_load becomes /v1/ad_load_request.
        val basePath = baseUrl.path?.substringBeforeLast("/") ?: ""
        baseBuilder = baseBuilder.path(basePath)
        baseBuilder = baseBuilder.appendPath("ad_load_request")
        val url = baseBuilder.build()
        if (url == Uri.EMPTY) {
            return
        }

        val body = AdLoadRequestedMessage(
            timestamp = System.currentTimeMillis(),
            bid_floor = bidFloor,
            ad_unit_id = adUnitId,
            device = device,
            app = app,
            user = user,
            content = content,
        )
        // Exceptions from encoding or from the HttpSender.send call are caught and logged; nothing
        // is retried or rethrown to the caller.
        try {
            val payload = json.encodeToString(body)

            "Sending Ad Load Request for AdUnit: ${body.ad_unit_id}".logVerbose(TAG)
            HttpSender.send(
                url = url,
                payload = payload,
                onFailure = { _, error ->
                    "Failed to send ad load request: ${error.message}".logError(TAG)
                },
            )
        } catch (exception: Exception) {
            "Failed to encode ad load request: ${exception.message}".logError(TAG)
        }
    }
}
