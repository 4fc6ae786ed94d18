/*
 * Posts a billing pixel built from device, app, bid, user and content data to the billing URI with
 * auth headers. If the encode or the POST throws, it falls back to a plain GET of the same URI.
 */
package ai.evmeto.ads

import android.net.Uri
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

/**
 * Sends a billing pixel for a received ad.
 */
internal class FireBillingPixel(
    private val device: DeviceInfo,
    private val app: AppInfo,
    private val bidJson: JsonElement,
    private val user: User?,
    private val content: Content?,
    private val billingUri: Uri,
) {
    suspend operator fun invoke() {
        val pixel = BillingPixelRequest(
            device,
            app,
            bidJson,
            user,
            content
        )

        try {
            val payload = EvmetoRequests.json.encodeToString(pixel)
            HttpHelper.post(
                billingUri,
                payload,
                EvmetoRequests.buildAuthHeaders()
            )
        } catch (ex: Exception) {
            // The GET runs only when the URI has a scheme. Exceptions thrown by the GET itself are
            // not caught here.
            if (billingUri.scheme != null) {
                HttpHelper.get(billingUri)
            }
        }
    }
}
