package ai.evmeto.ads

import android.os.Build

/**
 * Builds a Mozilla-format user agent from `Build.MODEL`, `Build.VERSION.RELEASE`
 * and `Build.ID`, and caches it after the first call.
 */
object UserAgent {
  /**
   * Cached user agent, set on first use.
   */
  var userAgent: String? = null

  /**
   * Passes the cached user agent to [completion], building it first if needed.
   */
  fun withUserAgent(completion: (String) -> Unit) {
    // The cached value returns at once; completion runs on the caller's thread in both paths.
    userAgent?.let { completion(it); return }
    // Build fields stay the same for the whole process, so the built string is always the same.
    val built = buildUserAgent()
    userAgent = built
    completion(built)
  }

  /**
   * The completion runs synchronously on the caller's thread. Only the first call builds the
   * string.
   */
  fun requestUserAgent(completion: (String) -> Unit) = withUserAgent(completion)

  fun buildUserAgent(): String {
    return "Mozilla/5.0 (" +
      Build.MODEL + "; Android " +
      Build.VERSION.RELEASE + "; Build/" +
      Build.ID +
      ") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"
  }
}
