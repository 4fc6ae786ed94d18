/*
 * Reports that an ad load got a valid response. It derives the report URL from the ads-loading
 * endpoint and builds a message with the bid floor, the bid id as response_id, and the caller's
 * device, app, user and content. It encodes the message with the shared AdEventReporter JSON
 * instance and hands it to HttpSender. Failures are only logged, and send() returns nothing.
 */
package ai.evmeto.ads

import android.net.Uri
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull

internal class AdLoadReceivedSender(
    private val bidFloor: Double,
    private val bidId: String,
    private val adUnitId: String,
    private val device: DeviceInfo,
    private val app: AppInfo,
    private val user: User?,
    private val content: Content?,
) {

    fun send() {
        val json = AdEventReporter.json
        val baseUrl = Uri.parse(AdEventReporter.adsLoadingEndpoint())
        // An endpoint that parses to an empty Uri means nothing is sent.
        if (baseUrl == Uri.EMPTY) {
            return
        }
        var baseBuilder = baseUrl.buildUpon()
        // Drops the last path segment before appending this event's name, so path /v1/ad_load
        // becomes /v1/ad_load_received_valid_response; a null path gives an empty base.
        val basePath = baseUrl.path?.substringBeforeLast("/") ?: ""
        baseBuilder = baseBuilder.path(basePath)
        baseBuilder = baseBuilder.appendPath("ad_load_received_valid_response")
        val url = baseBuilder.build()
        if (url == Uri.EMPTY) {
            return
        }

        val body = AdLoadReceivedValidResponseMessage(
            timestamp = System.currentTimeMillis(),
            bid_floor = bidFloor,
            response_id = bidId,
            ad_unit_id = adUnitId,
            device = device,
            app = app,
            // Reports the bid id; ad_object is sent as null.
            ad_object = JsonNull,
            user = user,
            content = content,
        )
        try {
            val payload = json.encodeToString(body)

            "Sending Ad Load Received Valid Response for BidID: ${body.response_id}".logVerbose(TAG)
            HttpSender.send(
                url = url,
                payload = payload,
                onFailure = { _, error ->
                    "Failed to send ad load received valid response: ${error.message}".logError(TAG)
                },
            )
        } catch (exception: Exception) {
            "Failed to encode ad load received valid response: ${exception.message}".logError(TAG)
            return
        }
    }

}
