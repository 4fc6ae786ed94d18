/*
 * Looks up or downloads a zipped HTML feed by URL, unpacks it under the app cache directory and
 * reports the folder that holds its index.html through a callback. fetchFeedZip first checks a
 * folder named by the SHA-256 hash of the URL. If that folder has a completion marker and an
 * index.html, it answers at once on the caller's thread. Otherwise it queues the callback in
 * pendingCallbacks under lock, so concurrent requests for one URL share one OkHttp download. The
 * response is unpacked by extractZip, marked complete and handed to every waiter on OkHttp's
 * callback thread, with failures delivered as null.
 */
package ai.evmeto.ads

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

internal object FeedAdZipCache {
    /**
     * Built on first use, so calls answered from the cache never create the client.
     */
    private val httpClient by lazy { createHttpClient() }

    /**
     * Guards pendingCallbacks only; listeners are invoked after the lock is released.
     */
    private val lock = Any()

    // Callbacks waiting on an in-flight download, keyed by URL.
    private val pendingCallbacks = mutableMapOf<String, MutableList<(File?) -> Unit>>()

    /**
     * An empty URL gets null straight away, without touching the cache or the network.
     */
    fun fetchFeedZip(context: Context, url: String, userAgent: String?, callback: (File?) -> Unit) {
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
        // The marker is written only after a full extraction, so a folder left by an interrupted
        // or failed unpack lacks it and is fetched again. A folder with the marker but no
        // index.html also falls through to a new download.
        val isReadyFeed = extractedDir.isDirectory && completeMarker.exists()
        val cachedFeedDir = if (isReadyFeed) findIndexHtml(extractedDir)?.parentFile else null
        if (cachedFeedDir != null) {
            callback(cachedFeedDir)
            return
        }

        // Only the first caller for a URL goes past this block to start the download; later
        // callers join its list and return.
        synchronized(lock) {
            val pending = pendingCallbacks[url]
            if (pending != null) {
                pending.add(callback)
                return
            }
            pendingCallbacks[url] = mutableListOf(callback)
        }

        // Hands the result to every callback registered for this URL.
        val deliver: (File?) -> Unit = { file ->
            val listeners: List<(File?) -> Unit>
            synchronized(lock) {
                // Removing the entry under lock lets a later fetch of the same URL start fresh.
                // Calling listeners outside the lock lets them call fetchFeedZip again without
                // blocking.
                listeners = pendingCallbacks.remove(url)?.toList() ?: emptyList()
            }
            for (listener in listeners) {
                listener(file)
            }
        }

        // A URL okhttp rejects (no http or https scheme) is delivered as a failure too.
        val builder = try { Request.Builder().url(url) } catch (e: IllegalArgumentException) { deliver(null); return }
        val request = builder
            .apply {
                if (userAgent != null) header("User-Agent", userAgent)
            }
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) {
                        deliver(null)
                        return
                    }

                    // Clears any earlier partial extraction so stale files cannot mix with the new
                    // archive.
                    if (extractedDir.exists()) {
                        extractedDir.deleteRecursively()
                    }
                    extractedDir.mkdirs()

                    try {
                        val stream = body.byteStream()
                        extractZip(stream, extractedDir)

                        // Written last, so its presence means every entry was unpacked.
                        File(extractedDir, ".evmeto_complete").writeText("ok")

                        val feedDirFile = findIndexHtml(extractedDir)?.parentFile
                        deliver(feedDirFile)
                    } catch (e: Exception) {
                        deliver(null)
                    }
                }
            }
        })
    }

    private fun findIndexHtml(dir: File): File? {
        if (!dir.isDirectory) return null
        // An index.html at the root wins. Otherwise the first case-insensitive match in
        // depth-first order is used; for example, an archive with only feed/INDEX.HTML yields that
        // file, and the caller takes its feed folder.
        File(dir, "index.html").takeIf { it.exists() }?.let { return it }
        return dir.walkTopDown().firstOrNull { it.isFile && it.name.equals("index.html", ignoreCase = true) }
    }

    /**
     * The 32-byte digest becomes two lowercase hex digits per byte, 64 characters in all, used as
     * the folder name. If the digest cannot be made, the decimal String.hashCode is used instead.
     */
    private fun sha256Hex(value: String): String =
        try {
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            value.hashCode().toString()
        }

    private fun extractZip(stream: InputStream, destDir: File) {
        val canonicalDest = destDir.canonicalPath
        ZipInputStream(stream).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(destDir, entry.name)
                // Uses canonical paths plus a trailing separator, so an entry such as ../x
                // resolves outside destDir and is skipped. An entry that resolves to destDir
                // itself is skipped as well.
                if (!outFile.canonicalPath.startsWith(canonicalDest + File.separator)) {
                    // Skip entries that try to escape the destination.
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }
                // Parents are created for file entries because an archive need not list a folder
                // before the files inside it.
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { output ->
                        zis.copyTo(output)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    private fun listFilesSummary(dir: File): String {
        return try {
            val files = dir.listFiles()
            files?.joinToString(", ") { describeFile(it) } ?: "<null>"
        } catch (e: Exception) {
            "<error>"
        }
    }

    private fun describeFile(file: File): String {
        val suffix = if (file.isDirectory) "/" else ""
        return "${file.name}$suffix"
    }

    /**
     * walkTopDown yields from itself first with an empty relative path, so the to folder is
     * created. Existing files are overwritten, and files already in to but not in from are left
     * alone.
     */
    fun copyDirectory(from: File, to: File) {
        for (src in from.walkTopDown()) {
            val dest = File(to, src.relativeTo(from).path)
            if (src.isDirectory) {
                dest.mkdirs()
            } else {
                dest.parentFile?.mkdirs()
                src.copyTo(dest, overwrite = true)
            }
        }
    }

    /**
     * The 60-second call timeout caps the whole exchange, including reading the body, beyond the
     * per-phase limits.
     */
    private fun createHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
}
