/*
 * Sends show-timing metrics for an ad unit as JSON to the ads loading endpoint itself, unlike the
 * load and click senders, which replace its last path segment. Failure handling matches them: an
 * empty Uri or an encoding exception stops silently, and the IOException callback does nothing.
 */
package ai.evmeto.ads

import android.net.Uri
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import okhttp3.Call

internal fun sendAdShowMetrics(responseArrivedSeconds: Double,
                               creativeRenderSeconds: Double,
                               renderE2eSeconds: Double,
                               adUnitId: String,
                               device: DeviceInfo,
                               app: AppInfo,
                               adObject: JsonElement,
                               user: User?,
                               content: Content?
) {
    // The timings arrive in seconds and are sent in milliseconds, so 0.25 becomes 250.0.
    val show = AdShowMetricsMessage(
        System.currentTimeMillis(),
        responseArrivedSeconds * 1000,
        creativeRenderSeconds * 1000,
        renderE2eSeconds * 1000,
        adUnitId,
        device,
        app, // app
        adObject, // adObject
        user, // user
        content) // content

    val json = EvmetoRequests.json
    val urlStr = EvmetoRequests.adsLoadingEndpoint()
    val uri = Uri.parse(urlStr)
    if (uri == Uri.EMPTY) return
    try {
        val data = json.encodeToString(show)
        HttpHelper.post2(uri, data, EvmetoRequests.buildAuthHeaders(), ::onShowMetricsFailed)
    } catch (e: Exception) {
        // encoding failures are dropped
    }
}

private fun onShowMetricsFailed(call: Call, ex: IOException) {
    // request failures are ignored
}
