package ai.evmeto.ads

import android.net.Uri

/**
 * Fires tracking URLs (impressions and named events): a fire-and-forget GET with the SDK's user
 * agent. A null, blank or malformed URL sends nothing.
 */
internal object EventSender {
    fun sendGetEvent(url: String?, bidId: String) {
        if (url.isNullOrBlank()) return
        val headers = UserAgent.userAgent?.let { mapOf("User-Agent" to it) }
        runCatching {
            HttpHelper.get(Uri.parse(url), headers, null) { _, e -> Logger.d("tracking GET failed for bid $bidId: ${e.message}") }
        }.onFailure { Logger.w("tracking URL not sent for bid $bidId: ${it.message}") }
    }
}
