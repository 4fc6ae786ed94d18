/*
 * Reports an accepted bid by posting an AdLoadReceivedValidResponseMessage to an endpoint derived
 * from the configured ads-loading endpoint. invoke builds the target URI first and returns without
 * sending when none is configured. Otherwise it serializes the message and posts it with auth
 * headers and a failure callback that discards network errors.
 */
package ai.evmeto.ads

import android.net.Uri
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import okhttp3.Call
import java.io.IOException

/**
 * Sends a validation message indicating the SDK accepted the incoming bid.
 */
internal class SendAdLoadReceived(
    private val bidFloor: Double,
    private val responseId: String?,
    private val adUnitId: String,
    private val device: DeviceInfo,
    private val app: AppInfo,
    private val bidJson: JsonElement,
    private val user: User?,
    private val content: Content?
)
{
    suspend operator fun invoke() {
        val method = "ad_load_received_valid_response"

        val uri = this.adsValidEndpoint(method)

        // Uri.EMPTY is the sentinel adsValidEndpoint returns when no base endpoint exists.
        if (uri == Uri.EMPTY) {
            return
        }

        // The timestamp is taken at send time, in epoch milliseconds.
        val message = AdLoadReceivedValidResponseMessage(
            timestamp = System.currentTimeMillis(),
            bid_floor = this.bidFloor,
            response_id = this.responseId,
            ad_unit_id = this.adUnitId,
            device = this.device,
            app = this.app,
            ad_object = this.bidJson,
            user = this.user,
            content = this.content
        )

        // Errors from encoding or from starting the post are swallowed, so invoke does not throw
        // for them.
        try {
            val payload = EvmetoRequests.json.encodeToString(message)
            HttpHelper.post(
                uri,
                payload,
                EvmetoRequests.buildAuthHeaders(),
                onFailure = this::onResponseFailure
            )
        } catch (ex: Exception) {
            return
        }
    }

    private fun adsValidEndpoint(method: String): Uri {
        val base = Uri.parse(EvmetoRequests.adsLoadingEndpoint())
        // No endpoint configured: nothing to send to
        if (base == Uri.EMPTY) {
            return Uri.EMPTY
        }
        return base
            .buildUpon()
            .path(
                base
                    .path
                    ?.substringBeforeLast("/") ?: ""
            )
            .appendPath(method)
            .build()
    }

    /**
     * Network failures reported by the HTTP call are deliberately ignored.
     */
    private fun onResponseFailure(call: Call, e: IOException) {
        return
    }
}
