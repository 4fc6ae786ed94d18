/*
 * Runs three FeedAdZipCache passes in order on the app context: expired entries, stale temp
 * directories, then a trim.
 */
package ai.evmeto.ads

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class CacheCleanupTask(private val appContext: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            FeedAdZipCache.evictExpired(appContext)
            FeedAdZipCache.removeStaleTempDirs(appContext)
            FeedAdZipCache.trimCache(appContext, null)
        } catch (e: Exception) {
            // An exception skips any remaining passes and is only logged.
            println("FeedAdZipCache: cleanup failed: ${e.message}")
        }
    }
}
