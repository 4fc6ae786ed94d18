package ai.evmeto.ads

import android.net.Uri
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import okhttp3.Call

internal fun sendAdShowMetrics(startTimeSeconds: Double,
                               viewableSeconds: Double,
                               endTimeSeconds: Double,
                               adUnitId: String,
                               display: DeviceInfo,
                               app: AppInfo,
                               extensions: JsonElement,
                               user: User?,
                               content: Content?
) {
    // Seconds become milliseconds: 1.5 becomes 1500.0. The send time is already epoch
    // milliseconds.
    val show = AdShowMetricsMessage(
        System.currentTimeMillis(),
        startTimeSeconds * 1000,
        viewableSeconds * 1000,
        endTimeSeconds * 1000,
        adUnitId,
        display,
        app, // app
        extensions, // extensions
        user, // user
        content) // content

    val json = EvmetoRequests.json
    // Unlike the load and click requests, this posts to the endpoint path unchanged.
    val urlStr = EvmetoRequests.adsLoadingEndpoint()
    val uri = Uri.parse(urlStr)
    // An empty endpoint string parses to Uri.EMPTY, so the metrics are dropped.
    if (uri == Uri.EMPTY) return
    // Neither encoding nor network errors reach the caller.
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
