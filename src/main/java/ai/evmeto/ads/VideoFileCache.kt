/*
 * Keeps downloaded ad videos on disk under the app cache directory, one file per URL, named by a
 * SHA-256 of the URL plus a video extension. fetch answers from disk when a non-empty file exists.
 * Otherwise it joins or starts a single OkHttp download for that URL and hands the result to every
 * waiting callback. Cache hits refresh the file's modified time, which evictExpired and trimCache
 * then use as the age and ordering key. Files prefixed tmp_ are partial downloads: listing and
 * trimming skip them, and removeStaleTempFiles deletes those older than an hour.
 */
package ai.evmeto.ads

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.Request

internal object VideoFileCache {

    private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "m4v", "mov", "ts", "3gp")
    private const val CACHE_DIR_NAME = "evmeto_video_cache"
    private const val MAX_CACHE_BYTES = 200L * 1024 * 1024        // overall cap
    private const val TARGET_AFTER_TRIM_BYTES = 140L * 1024 * 1024 // trim down to this
    private val MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7)        // evict older than 7d
    private val TEMP_FILE_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(1) // prune tmp files older than 1h

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Removes expired entries and abandoned temp files, then trims the cache. */
    suspend fun cleanupOrphans(context: Context) = VideoCacheCleanup.cleanUp(context)

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Download waiters keyed by URL. An entry exists only while a download for that URL is
     * running, and every access goes through lock.
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<(File?, DownloadError?) -> Unit>>()
    private val lock = Any()

    fun fetch(
        context: Context,
        url: String,
        userAgent: String?,
        cb: (File?, DownloadError?) -> Unit,
    ) {
        if (url.isEmpty()) {
            cb(null, DownloadError.NO_URL)
            return
        }

        val cacheFile = cacheFileFor(context, url)
        // Touching the modified time on a hit marks the file as recently used, so expiry and
        // trimming count age from last use rather than from the first download.
        if (cacheFile.isFile && cacheFile.length() > 0) {
            cacheFile.setLastModified(System.currentTimeMillis())
            cb(cacheFile, null)
            return
        }

        // A download for this URL is already running: wait for its result instead of starting another.
        synchronized(lock) {
            val existing = pendingCallbacks[url]
            if (existing != null) {
                existing.add(cb)
                return
            }
            pendingCallbacks[url] = mutableListOf(cb)
        }

        // Hands the result to every callback waiting on this URL.
        val finish = { file: File?, error: DownloadError? ->
            val callbacks = synchronized(lock) { pendingCallbacks.remove(url)?.toList() ?: emptyList() }
            callbacks.forEach { it(file, error) }
        }

        // A URL okhttp rejects (no http or https scheme) fails here, so the waiters above still hear.
        val builder = try { Request.Builder().url(url) } catch (e: IllegalArgumentException) { finish(null, DownloadError.NO_URL); return }
        val request = builder.apply {
            if (userAgent != null) header("User-Agent", userAgent)
        }.build()

        httpClient.newCall(request).enqueue(VideoDownloadCallback(url, finish, context, cacheFile))
    }

    fun trimCache(context: Context, keep: File?) {
        try {
            val files = listCachedFiles(context) ?: return
            var total = files.sumOf { it.length() }
            // Trimming starts only above 200 MB and then deletes down to 140 MB. With 210 MB
            // cached, files go in LastModifiedComparator order until at least 70 MB is freed, and
            // keep is never removed. The total only drops when delete succeeds.
            if (total <= MAX_CACHE_BYTES) return

            val sorted = files.sortedWith(LastModifiedComparator())
            for (f in sorted) {
                if (total <= TARGET_AFTER_TRIM_BYTES) break
                if (keep != null && f.absolutePath == keep.absolutePath) continue
                val size = f.length()
                if (f.delete()) total -= size
            }
        } catch (_: Exception) { }
    }

    fun evictExpired(context: Context) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MILLIS
        val files = listCachedFiles(context) ?: return
        files.forEach { f ->
            if (f.lastModified() < cutoff) f.delete()
        }
    }

    fun removeStaleTempFiles(context: Context) {
        val cutoff = System.currentTimeMillis() - TEMP_FILE_MAX_AGE_MILLIS
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (!f.isFile) continue
            if (!f.name.startsWith("tmp_")) continue
            if (f.lastModified() < cutoff) f.delete()
        }
    }

    fun listCachedFiles(context: Context): List<File>? {
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        // Null means the directory could not be listed, and callers then skip their work.
        val files = dir.listFiles() ?: return null
        return files.filter { it.isFile && !it.name.startsWith("tmp_") }
    }

    fun cacheFileFor(context: Context, url: String): File {
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        val hash = hashKey(url)
        val ext = extensionFor(url)
        return File(dir, "$hash$ext")
    }

    fun extensionFor(url: String): String {
        val path = try {
            Uri.parse(url).path.orEmpty()
        } catch (_: Exception) {
            ""
        }
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext in VIDEO_EXTENSIONS) ".$ext" else ".mp4"
    }

    fun hashKey(url: String): String {
        return try {
            // toByteArray encodes UTF-8, and the 32-byte digest becomes 64 lowercase hex
            // characters, so the same URL always maps to the same file.
            val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            url.hashCode().toString()
        }
    }
}
