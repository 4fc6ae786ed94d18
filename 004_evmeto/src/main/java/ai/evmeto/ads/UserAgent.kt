/*
 * Builds a browser-style user-agent string from the device model, Android release and build ID. It
 * builds the string only on the first call, and every later call passes the cached value to the
 * completion callback, which runs before the method returns.
 */
package ai.evmeto.ads

import android.os.Build

/**
 * User agent requester helper.
 */
object UserAgent {
    private var cachedUserAgent: String? = null

    fun requestUserAgent(completion: (String) -> Unit) {
        val cached = cachedUserAgent
        if (cached != null) {
            completion(cached)
            return
        }

        val userAgent = buildUserAgent()
        cachedUserAgent = userAgent
        completion(userAgent)
    }

    private fun buildUserAgent(): String {
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val build = Build.ID

        return "Mozilla/5.0 ($model; Android $androidVersion; Build/$build) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"
    }
}
