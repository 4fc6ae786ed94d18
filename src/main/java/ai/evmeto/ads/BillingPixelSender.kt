/*
 * Fires a billing pixel by posting the device, app, the ad object as a JSON element, and the
 * optional user and content to the given URI. If encoding the body throws, it fires the bare URI
 * instead.
 */
package ai.evmeto.ads

import android.net.Uri
import kotlinx.serialization.encodeToString

internal class BillingPixelSender(
    private val device: DeviceInfo,
    private val app: AppInfo,
    private val adObject: AdObject,
    private val user: User?,
    private val content: Content?,
    private val uri: Uri,
) {
    fun send() {
        "Firing Billing Pixel".logVerbose(TAG)
        val body = BillingPixelRequest(
            device = device,
            app = app,
            ad_object = AdEventReporter.json.encodeToJsonElement(AdObject.serializer(), adObject),
            user = user,
            content = content,
        )
        try {
            val payload = AdEventReporter.json.encodeToString(body)
            HttpSender.send(
                url = uri,
                payload = payload,
            )
        } catch (exception: Exception) {
            "Failed to encode billing pixel body".logError(TAG)
            // Fall back to firing the pixel URL without a body
            if (uri.scheme != null) {
                // Only when the URI has a scheme, so a relative URI is never fired.
                HttpSender.fire(uri)
            }
        }
    }
}
