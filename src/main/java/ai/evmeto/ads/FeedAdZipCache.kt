/*
 * Keeps a disk cache of unpacked HTML zip creatives under the app cache dir, with one folder per
 * URL named by the SHA-256 hex of that URL. fetchZip and fetchZipCreative first look for a
 * finished folder, one that has the .evmeto_complete marker and an index.html. Otherwise they
 * register the callback in inFlightUrls, so concurrent requests for one URL share a single
 * download, and completeDownload later hands the one result to every waiting callback. fetchZip
 * streams the response into a tmp_ staging dir, moves it into place, writes the marker, then runs
 * evictExpired and trimCache on scope.
 */
package ai.evmeto.ads

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

object FeedAdZipCache {

    /**
     * evictExpired removes entries whose marker was last touched more than 7 days ago. An entry
     * with no marker is judged by the folder's own time.
     */
    private const val MAX_AGE_DAYS = 7
    private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(MAX_AGE_DAYS.toLong())
    /**
     * removeStaleTempDirs treats tmp_ staging dirs older than one hour as abandoned.
     */
    private val STALE_TEMP_DIR_AGE_MS = TimeUnit.HOURS.toMillis(1)

    /**
     * Background eviction and trimming run here. SupervisorJob keeps one failed job from
     * cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The client is built on first use and then shared by both fetch paths.
     */
    private val client by lazy { createHttpClient() }
    private val lock = Any()
    /**
     * Maps a URL to the callbacks waiting on its download. It is read and written only inside
     * synchronized(lock), here and in completeDownload, and a present key means a download for
     * that URL is under way.
     */
    private val inFlightUrls = mutableMapOf<String, MutableList<(File?) -> Unit>>()

    /**
     * Downloads a zip from the given URL, unzips it, and caches the extracted
     * directory. Caches by sha256(url). Returns the extracted directory via
     * callback, or null if something goes wrong.
     */
    fun fetchZip(context: Context, url: String, userAgent: String?, callback: (File?) -> Unit) {
        // An empty URL fails at once on the caller's thread, without touching the disk or the
        // in-flight map.
        if (url.isEmpty()) {
            logCache("FeedAdZipCache: empty URL")
            callback(null)
            return
        }

        val cacheRoot = File(context.cacheDir, "evmeto_feed_zip_cache")
        if (!cacheRoot.exists()) cacheRoot.mkdirs()

        // The same URL always maps to the same 64-character folder name, so repeated calls find
        // the same entry.
        val extractDir = File(cacheRoot, sha256Hex(url))
        // A directory counts as cached only with the .evmeto_complete marker, which is written
        // after extraction and rename or copy finish. A directory left by an interrupted attempt
        // is ignored.
        val index = if (extractDir.isDirectory && File(extractDir, ".evmeto_complete").exists()) {
            findIndexHtml(extractDir)
        } else null

        // On a hit the callback gets the folder that holds index.html, which is a subfolder when
        // the zip nests its content. Bumping the marker's time marks recent use, so evictExpired
        // keeps the entry longer.
        index?.parentFile?.let { cachedRoot ->
            try {
                File(extractDir, ".evmeto_complete").setLastModified(System.currentTimeMillis())
            } catch (e: Exception) {}
            logCache("FeedAdZipCache: cache hit for $url at ${cachedRoot.absolutePath}")
            callback(cachedRoot)
            return
        }

        // The check and the insert share one lock, so two concurrent callers cannot both start a
        // download. A later caller appends its callback and gets the result through
        // completeDownload.
        synchronized(lock) {
            val existing = inFlightUrls[url]
            if (existing != null) {
                logCache("FeedAdZipCache: piggybacking on in-flight download for $url")
                existing.add(callback)
                return
            }
            inFlightUrls[url] = mutableListOf(callback)
        }

        logCache("FeedAdZipCache: starting download for $url")

        // Each exit path below calls complete. That removes the map entry, so a later call for
        // this URL can start a fresh download.
        val complete: (File?) -> Unit = { result -> completeDownload(url, result) }

        // A URL okhttp rejects (no http or https scheme) goes through complete() too.
        val requestBuilder = try { Request.Builder().url(url) } catch (e: IllegalArgumentException) { complete(null); return }
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent)
        }

        // enqueue runs the callbacks on OkHttp's threads, so extraction happens off the caller's
        // thread.
        val call = client.newCall(requestBuilder.build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                android.util.Log.e("EvmetoSDK", "Failed to download zip from $url: $e")
                complete(null)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        android.util.Log.e("EvmetoSDK", "Zip download failed for $url: ${response.code}")
                        complete(null)
                        return
                    }

                    // The timestamp keeps repeated attempts apart, and the name suffix lets the
                    // catch block find this URL's staging dirs. The tmp_ prefix keeps
                    // listCacheEntries from counting the dir and lets removeStaleTempDirs find it.
                    val tmpDir = File(extractDir.parentFile, "tmp_${System.currentTimeMillis()}_${extractDir.name}")
                    if (tmpDir.exists()) tmpDir.deleteRecursively()
                    tmpDir.mkdirs()
                    logCache("staging: tmpDir=${tmpDir.absolutePath} target=${extractDir.absolutePath}")

                    // extractZip throws IOException when the archive breaks its entry or size
                    // limits. That ends up in the catch below, which reports null.
                    body.byteStream().use { stream ->
                        extractZip(stream, tmpDir)
                    }

                    // A zip without any index.html is dropped and never cached.
                    val tmpIndex = findIndexHtml(tmpDir)
                    if (tmpIndex == null) {
                        android.util.Log.e("EvmetoSDK", "No index.html found in zip from $url")
                        tmpDir.deleteRecursively()
                        complete(null)
                        return
                    }

                    val indexRel = tmpIndex.relativeTo(tmpDir).path
                    logCache("staging: found index.html at $indexRel before rename")

                    // renameTo can fail, for instance when extractDir already exists. In that case
                    // the old folder is deleted and replaced by a copy of the staging dir.
                    val renamed = tmpDir.renameTo(extractDir)
                    if (!renamed) {
                        logCache("staging: renameTo failed, copying to ${extractDir.absolutePath}")
                        if (extractDir.exists()) extractDir.deleteRecursively()
                        extractDir.mkdirs()
                        copyDirectory(tmpDir, extractDir)
                        tmpDir.deleteRecursively()
                    }

                    // The marker is written last, so a crash before this point leaves a folder
                    // that lookups ignore and that evictExpired later ages out by its own time.
                    val meta = File(extractDir, ".evmeto_complete")
                    meta.createNewFile()
                    meta.setLastModified(System.currentTimeMillis())

                    val indexFile = findIndexHtml(extractDir)
                    val finalIndex = indexFile?.absolutePath ?: "<missing>"
                    logCache("cached: url=$url dir=${extractDir.absolutePath} size=${extractDir.length()} index=$finalIndex")
                    // Like a cache hit, the download hands on the folder that holds index.html.
                    complete(indexFile?.parentFile ?: extractDir)
                    // Cleanup starts after the callbacks. extractDir is passed to trimCache so it
                    // will not delete the entry just handed out.
                    scope.launch {
                        evictExpired(context)
                        trimCache(context, extractDir)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("EvmetoSDK", "Failed to extract zip from $url: $e")
                    // The staging dir of this download is dropped with it.
                    extractDir.parentFile?.listFiles { f -> f.name.startsWith("tmp_") && f.name.endsWith("_${extractDir.name}") }?.forEach { it.deleteRecursively() }
                    complete(null)
                } finally {
                    // Runs on every path, early returns included, so the response is always
                    // closed.
                    response.close()
                }
            }
        })
    }

    /**
     * Clears expired entries and stale staging dirs, then trims the cache (see [CacheCleanupTask]).
     */
    suspend fun cleanup(context: Context) = CacheCleanupTask(context)(scope)

    /**
     * The feed ad's fetch: the same cache folder per URL as [fetchZip], downloaded and unpacked by
     * [ZipDownloadCallback]. The callback runs on the caller's thread for an empty URL or a cache
     * hit, and otherwise on the OkHttp callback thread.
     */
    fun fetchZipCreative(context: Context, url: String, userAgent: String?, callback: (File?) -> Unit) {
        if (url.isEmpty()) {
            callback(null)
            return
        }

        val cacheRoot = File(context.cacheDir, "evmeto_feed_zip_cache")
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs()
        }
        val zipHash = sha256Hex(url)
        val extractedDir = File(cacheRoot, zipHash)
        val completeMarker = File(extractedDir, ".evmeto_complete")
        // Uses the same readiness rule as fetchZip: the marker plus an index.html somewhere
        // inside. The caller gets the folder that contains that file.
        val isReadyFeed = extractedDir.isDirectory && completeMarker.exists()
        val cachedFeedDir = if (isReadyFeed) findIndexHtml(extractedDir)?.parentFile else null
        if (cachedFeedDir != null) {
            callback(cachedFeedDir)
            return
        }

        // Shares inFlightUrls with fetchZip, so calls to either method for the same URL join one
        // download, whichever method started it.
        synchronized(lock) {
            val pending = inFlightUrls[url]
            if (pending != null) {
                pending.add(callback)
                return
            }
            inFlightUrls[url] = mutableListOf(callback)
        }

        // Hands the result to every callback registered for this URL.
        val deliver: (File?) -> Unit = { file -> completeDownload(url, file) }

        // A URL okhttp rejects (no http or https scheme) is delivered as a failure too.
        val builder = try { Request.Builder().url(url) } catch (e: IllegalArgumentException) { deliver(null); return }
        val request = builder
            .apply {
                if (userAgent != null) header("User-Agent", userAgent)
            }
            .build()

        client.newCall(request).enqueue(ZipDownloadCallback(url, deliver, context, extractedDir))
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so 32 bytes give 64 characters. If
     * SHA-256 is unavailable, the name falls back to the decimal hashCode, which can carry a minus
     * sign.
     */
    private fun sha256Hex(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            input.hashCode().toString()
        }
    }

    private fun createHttpClient(): OkHttpClient {
        // callTimeout caps the whole call at 60 seconds, the body read included, on top of the
        // per-phase limits.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun completeDownload(url: String, result: File?) {
        // The entry is removed and its list copied under the lock, and the callbacks run outside
        // it. A fetch arriving after the removal starts its own download instead of joining this
        // one.
        val callbacks = synchronized(lock) {
            inFlightUrls.remove(url)?.toList() ?: emptyList()
        }

        callbacks.forEach { it(result) }
    }

    /**
     * Trimming starts only when the total exceeds 80 MiB. It then deletes entries in
     * FileAgeComparator order until the total is at most 50 MiB, skipping currentEntry. Example: a
     * total of 95 MiB whose first two entries hold 30 and 20 MiB drops to 65, then to 45, and
     * stops there. A failed delete does not lower the total.
     */
    internal fun trimCache(context: Context, currentEntry: File?) {
        try {
            val entries = listCacheEntries(context) ?: return
            var total = 0L
            entries.forEach { total += directorySizeOf(it) }
            if (total <= 80 * 1024 * 1024) return

            logCache("FeedAdZipCache: trimming, total=$total bytes")
            val target = 50 * 1024 * 1024L
            for (entry in entries.sortedWith(FileAgeComparator())) {
                if (total <= target) break
                if (currentEntry != null && entry.absolutePath == currentEntry.absolutePath) continue
                val size = directorySizeOf(entry)
                if (entry.deleteRecursively()) {
                    total -= size
                    logCache("FeedAdZipCache: evicted ${entry.name} ($size bytes)")
                }
            }
        } catch (e: Exception) {
            logCache("FeedAdZipCache: trim failed: ${e.message}")
        }
    }

    /**
     * Entries without a marker, such as those left by interrupted attempts, fall back to the
     * directory's own modified time, so they expire as well.
     */
    internal fun evictExpired(context: Context) {
        val now = System.currentTimeMillis()
        val expirationMs = now - MAX_AGE_MS

        val entries = listCacheEntries(context) ?: return
        val expired = entries.filter { entry ->
            val meta = File(entry, ".evmeto_complete")
            val lastUsed = if (meta.exists()) meta.lastModified() else entry.lastModified()
            lastUsed < expirationMs
        }

        for (dir in expired) {
            val size = directorySizeOf(dir)
            if (dir.deleteRecursively()) {
                logCache("FeedAdZipCache: expired ${dir.name} ($size bytes)")
            }
        }
    }

    internal fun removeStaleTempDirs(context: Context) {
        val now = System.currentTimeMillis()
        val cutoff = now - STALE_TEMP_DIR_AGE_MS
        val root = File(context.cacheDir, "evmeto_feed_zip_cache")
        if (!root.exists()) root.mkdirs()
        // Only directories that start with tmp_ and are older than the one-hour cutoff are
        // removed. A missing listing returns without doing anything.
        val tmpDirs = root.listFiles()?.filter {
            it.isDirectory && it.name.startsWith("tmp_") && it.lastModified() < cutoff
        } ?: return

        for (tmp in tmpDirs) {
            if (tmp.deleteRecursively()) {
                logCache("FeedAdZipCache: removed stale temp ${tmp.name}")
            }
        }
    }

    private fun listCacheEntries(context: Context): List<File>? {
        val root = File(context.cacheDir, "evmeto_feed_zip_cache")
        if (!root.exists()) root.mkdirs()
        // Staging dirs are left out, so trimming and expiry only ever see finished or interrupted
        // entries.
        return root.listFiles()?.filter { it.isDirectory && !it.name.startsWith("tmp_") }
    }

    internal fun directorySizeOf(dir: File): Long {
        return try {
            // Sums the lengths of the regular files in the tree. Any exception yields 0 for the
            // whole folder.
            dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Gives comma-separated child names with a trailing / on each folder. It returns <null> when
     * the folder cannot be listed and <error> on an exception.
     */
    internal fun listDirSummary(dir: File): String {
        return try {
            val children = dir.listFiles()
            if (children == null) "<null>"
            else children.joinToString(", ") { child ->
                "${child.name}${if (child.isDirectory) "/" else ""}"
            }
        } catch (e: Exception) {
            "<error>"
        }
    }

    internal fun extractZip(stream: InputStream, destination: File) {
        // The trailing separator keeps a sibling such as dest2 from passing the prefix check for
        // dest.
        val canonicalDestination = destination.canonicalPath + File.separator
        var entryCount = 0
        var totalBytes = 0L
        val buffer = ByteArray(32 * 1024)

        ZipInputStream(stream).use { zipStream ->
            while (true) {
                val entry = zipStream.nextEntry ?: break
                entryCount += 1
                // Directory entries and skipped entries also count toward the 4000-entry limit.
                // Throwing leaves any partly written files for the caller to delete.
                if (entryCount > 4000) {
                    throw IOException("archive has more than 4000 entries, refusing to extract")
                }

                val outFile = File(destination, entry.name)
                val canonicalFile = outFile.canonicalPath
                // An entry whose canonical path falls outside the destination is skipped rather
                // than failing the archive.
                if (!canonicalFile.startsWith(canonicalDestination)) {
                    logCache("FeedAdZipCache: Zip Slip detected: ${entry.name}, skipping")
                    zipStream.closeEntry()
                    continue
                }

                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { output ->
                        while (true) {
                            val read = zipStream.read(buffer)
                            if (read < 0) break
                            totalBytes += read
                            // The 30 MiB limit covers bytes written across all entries together,
                            // counted as they are read, not as each entry declares.
                            if (totalBytes > 30L * 1024 * 1024) {
                                throw IOException("archive expands past 31457280 bytes, refusing to extract")
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                zipStream.closeEntry()
            }
        }
    }

    /**
     * An exact index.html at the root wins. Otherwise the first file named index.html in any
     * letter case found by walkTopDown is used, and which one comes first depends on the order of
     * the directory listing.
     */
    internal fun findIndexHtml(dir: File): File? {
        if (!dir.isDirectory) return null
        val atRoot = File(dir, "index.html")
        if (atRoot.exists()) return atRoot

        return dir.walkTopDown().firstOrNull { file ->
            file.isFile && file.name.equals("index.html", ignoreCase = true)
        }
    }

    internal fun copyDirectory(source: File, target: File) {
        // The walk includes source itself, whose relative path is empty, so target is created too.
        // Existing files in target are overwritten.
        source.walkTopDown().forEach { file ->
            val relativePath = file.relativeTo(source).path
            val targetFile = File(target, relativePath)
            if (file.isDirectory) {
                targetFile.mkdirs()
            } else {
                targetFile.parentFile?.mkdirs()
                file.copyTo(targetFile, overwrite = true)
            }
        }
    }

    // Debug trace hook; intentionally does nothing.
    private fun logCache(message: String) {
    }
}
