/*
 * Builds a browser-style user agent from the device model, Android release and build ID. It keeps
 * the string in memory after the first request and passes it to the completion synchronously on
 * every call.
 */
package ai.evmeto.ads

import android.os.Build

/**
 * Memory cached user agent
 */
object UserAgentFetcher {

    private var userAgent: String? = null

    fun requestUserAgent(completion: (userAgent: String) -> Unit) {
        val userAgent = this.userAgent
        if (userAgent != null) {
            completion(userAgent)
            return
        }

        val built = buildUserAgent()
        this.userAgent = built
        completion(built)
    }

    private fun buildUserAgent(): String {
        return "Mozilla/5.0 (${Build.MODEL}; Android ${Build.VERSION.RELEASE}; Build/${Build.ID}) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"
    }
}
