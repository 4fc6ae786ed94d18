/*
 * Reports a banner click as JSON, stamped with the current time, to a "click" path beside the ads
 * loading endpoint. The path is built like the load request's: the last segment is dropped and
 * "click" is appended, so /v1/ads becomes /v1/click. An empty Uri or an encoding exception ends
 * the call without sending, and network failures are ignored.
 */
package ai.evmeto.ads

import android.net.Uri
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import okhttp3.Call

fun sendBannerClick(
    bidId: String,
    clickId: String,
    playbackSecond: Int,
    clickContext: String,
    clickedTarget: String,
    clickEvent: String?,
    targetUrl: String?,
    device: DeviceInfo,
    app: AppInfo,
    adObject: JsonElement,
    user: User?
) {
    val json = EvmetoRequests.json
    val message = ClickMessage(
        System.currentTimeMillis(),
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

    val urlStr = EvmetoRequests.adsLoadingEndpoint()
    val uri = Uri.parse(urlStr)
    if (uri == Uri.EMPTY) return
    val newUri = uri.buildUpon()
        .path(uri.path?.substringBeforeLast("/") ?: "")
        .appendPath("click")
        .build()
    if (newUri == Uri.EMPTY) return
    try {
        val data = json.encodeToString(message)
        HttpHelper.post2(newUri, data, EvmetoRequests.buildAuthHeaders(), ::onClickFailed)
    }
    catch (ex: Exception) {
        // encoding failures are dropped
    }
}

private fun onClickFailed(call: Call, e: IOException) {
    // request failures are ignored
}
