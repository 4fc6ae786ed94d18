/*
 * Receives an OkHttp download of a zip archive, unpacks it into a fresh temp folder under the app
 * cache, and moves that folder to targetDir only after an index.html is found in it. Every failure
 * branch calls callback with null, and success calls it with the folder that holds index.html. The
 * response is closed by use, the temp folder is removed when unzipping or the first index check
 * fails, and a .evmeto_complete marker is written into targetDir after the move.
 */
package ai.evmeto.ads

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ZipDownloadCallback(
    private val url: String,
    private val callback: (File?) -> Unit,
    private val context: Context,
    private val targetDir: File, // final destination
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        "FeedAdZipCache: download failed for $url: ${e.javaClass.simpleName}: ${e.message}"
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                "FeedAdZipCache: download HTTP ${response.code} for $url"
                callback(null); return
            }
            val body = response.body ?: run {
                "FeedAdZipCache: empty response body for $url"
                callback(null); return
            }

            "FeedAdZipCache: HTTP 200 for $url, size=${body.contentLength()}, type=${body.contentType()}"

            // 1) Prepare a temp dir in the cache
            val dirRoot = File(context.cacheDir, "evmeto_feed_zip_cache")
            if (!dirRoot.exists()) dirRoot.mkdirs()
            // A random UUID name keeps concurrent downloads into the same cache root from sharing
            // one temp folder.
            val tmpTarget = File(dirRoot, "tmp_${UUID.randomUUID()}")

            try {
                // 2) Stream-unzip to temp
                tmpTarget.mkdirs()
                // The archive is unpacked straight from the network stream, so a broken archive or
                // a dropped connection throws here and ends in the catch below.
                body.byteStream().use { input -> extractZip(input, tmpTarget) }
                "FeedAdZipCache: unzipped $url to ${tmpTarget.absolutePath}"

                // 3) Validate index.html before committing
                val idx = tmpTarget.findIndexHtml()
                if (idx == null) {
                    "FeedAdZipCache: index.html not found after unzip for $url. Contents: ${tmpTarget.listFilesSummary()}"
                    tmpTarget.deleteRecursively()
                    callback(null); return
                }

                // 4) Promote temp to final
                if (targetDir.exists()) {
                    // The old bundle is removed first so renameTo gets a free path and no files
                    // from an earlier bundle stay mixed in.
                    targetDir.deleteRecursively()
                }
                targetDir.parentFile?.mkdirs()
                // renameTo reports failure by returning false rather than throwing, so the copy
                // branch moves the files instead and then clears the temp folder.
                if (!tmpTarget.renameTo(targetDir)) {
                    "FeedAdZipCache: renameTo failed, copying instead"
                    // fallback copy if rename fails
                    targetDir.mkdirs()
                    copyDirectory(tmpTarget, targetDir)
                    tmpTarget.deleteRecursively()
                }

                // 5) Write marker and final validation
                try {
                    File(targetDir, ".evmeto_complete").createNewFile()
                } catch (e: Exception) {
                    "FeedAdZipCache: failed to write marker: ${e.message}"
                    callback(null)
                    return
                }

                val readyIdx = targetDir.findIndexHtml()
                if (readyIdx == null) {
                    "FeedAdZipCache: index.html missing in target after move for $url"
                    callback(null)
                    return
                }

                "FeedAdZipCache: ready for $url, bundle=${readyIdx.parentFile?.absolutePath}"
                callback(readyIdx.parentFile) // callback with the folder that contains index.html
            } catch (e: Exception) {
                "FeedAdZipCache: unzip failed for $url: ${e.javaClass.simpleName}: ${e.message}"
                tmpTarget.deleteRecursively()
                callback(null)
            }
        }
    }
}
