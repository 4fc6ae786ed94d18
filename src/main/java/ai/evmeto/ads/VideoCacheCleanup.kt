/*
 * Runs three video-cache cleanup passes in order, expiry, stale temp files, then trimming, logging
 * any exception instead of throwing it.
 */
package ai.evmeto.ads

import android.content.Context

internal object VideoCacheCleanup {

    suspend fun cleanUp(context: Context) {
        try {
            VideoFileCache.evictExpired(context)
            VideoFileCache.removeStaleTempFiles(context)
            VideoFileCache.trimCache(context, null)
        } catch (e: Exception) {
            Log.d("VideoFileCache: cleanup failed: ${e.message}")
        }
    }
}
