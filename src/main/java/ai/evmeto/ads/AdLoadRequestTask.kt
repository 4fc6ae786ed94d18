/*
 * Builds an ad-load-requested message stamped with the current time and posts it as JSON beside
 * the ads loading endpoint. An empty Uri or an encoding exception ends the call without sending.
 * Network failures reach a callback that does nothing.
 */
package ai.evmeto.ads

import android.net.Uri
import java.io.IOException
import kotlinx.serialization.encodeToString
import okhttp3.Call

fun sendAdLoadRequest(
    bidFloor: Double,
    adUnitId: String,
    device: DeviceInfo,
    app: AppInfo,
    user: User?,
    content: Content?
) {
    val json = EvmetoRequests.json
    val message = AdLoadRequestedMessage(
        System.currentTimeMillis(),
        bidFloor,
        adUnitId,
        device,
        app,
        user,
        content
    )

    val urlStr = EvmetoRequests.adsLoadingEndpoint()
    val uri = Uri.parse(urlStr)
    if (uri == Uri.EMPTY) return
    // Drops the last path segment before appending, so a path of /v1/ads becomes
    // /v1/ad_load_request.
    val newUri = uri.buildUpon()
        .path(uri.path?.substringBeforeLast("/") ?: "")
        .appendPath("ad_load_request")
        .build()
    if (newUri == Uri.EMPTY) return
    try {
        val data = json.encodeToString(message)
        HttpHelper.post2(newUri, data, EvmetoRequests.buildAuthHeaders(), ::onAdLoadRequestFailed)
    }
    catch (ex: Exception) {
        // encoding failures are dropped
    }
}

private fun onAdLoadRequestFailed(call: Call, e: IOException) {
    // request failures are ignored
}
