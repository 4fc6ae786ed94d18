package ai.evmeto.ads

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.io.deleteRecursively
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/// OkHttp callback that unpacks the downloaded zip into [targetDir] and
/// hands the directory holding index.html to [callback], or null on
/// failure.
internal class ZipDownloadCallback(
    private val sourceUrl: String,
    private val callback: (File?) -> Unit,
    private val context: Context,
    private val targetDir: File,
) : Callback {

    /**
     * OkHttp calls this on a background thread, and callback runs on that same thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        println("FeedAdZipCache: download failed for ${sourceUrl}: ${e::class.java.simpleName}: ${e.message}")
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns.
        response.use { resp ->
            if (!resp.isSuccessful) {
                println("FeedAdZipCache: download HTTP ${resp.code} for ${sourceUrl}")
                callback(null)
                return
            }
            val body = resp.body
            if (body == null) {
                println("FeedAdZipCache: empty response body for ${sourceUrl}")
                callback(null)
                return
            }

            println("FeedAdZipCache: HTTP 200 for ${sourceUrl}, size=${body.contentLength()}, type=${body.contentType()}")

            // 1) Prepare a temp dir in the cache
            val tmpRoot = File(context.cacheDir, "evmeto_feed_zip_cache").apply { if (!exists()) mkdirs() }
            // A random temp dir per download keeps concurrent downloads apart.
            val tempDir = File(tmpRoot, "tmp_${UUID.randomUUID()}")

            try {
                // 2) Stream-unzip to temp
                tempDir.mkdirs()
                body.byteStream().use { input -> FeedAdZipCache.extractZip(input, tempDir) }
                println("FeedAdZipCache: unzipped ${sourceUrl} to ${tempDir.absolutePath}")

                // 3) Validate index.html before committing
                // Checked before targetDir is touched, so a bad archive leaves any existing bundle
                // in place.
                if (FeedAdZipCache.findIndexHtml(tempDir) == null) {
                    println("FeedAdZipCache: index.html not found after unzip for ${sourceUrl}. Contents: ${FeedAdZipCache.listDirSummary(tempDir)}")
                    tempDir.deleteRecursively()
                    callback(null)
                    return
                }

                // 4) Promote temp to final
                // Any earlier contents of targetDir are discarded.
                if (targetDir.exists()) targetDir.deleteRecursively()
                targetDir.parentFile?.mkdirs()
                // renameTo can fail, for example across file systems; copying and then deleting
                // gives the same result.
                if (!tempDir.renameTo(targetDir)) {
                    println("FeedAdZipCache: renameTo failed, copying instead")
                    targetDir.mkdirs()
                    FeedAdZipCache.copyDirectory(tempDir, targetDir)
                    tempDir.deleteRecursively()
                }

                // 5) Write marker and final validation
                // The completion marker is written once the bundle is in place.
                try {
                    File(targetDir, ".evmeto_complete").createNewFile()
                } catch (e: Exception) {
                    println("FeedAdZipCache: failed to write marker: ${e.message}")
                    // The unpacked files stay in targetDir without a marker, and the callback gets
                    // null.
                    callback(null)
                    return
                }

                val indexHtml = FeedAdZipCache.findIndexHtml(targetDir)
                if (indexHtml == null) {
                    println("FeedAdZipCache: index.html missing in target after move for ${sourceUrl}")
                    callback(null)
                    return
                }

                FeedAdZipCache.trimCache(context, targetDir)
                // index.html may sit in a subfolder; its parent, not targetDir, is handed on.
                val bundleDir = indexHtml.parentFile
                println("FeedAdZipCache: ready for ${sourceUrl}, bundle=${bundleDir?.absolutePath}")
                callback(bundleDir)
            } catch (e: Exception) {
                println("FeedAdZipCache: unzip failed for ${sourceUrl}: ${e::class.java.simpleName}: ${e.message}")
                // If the rename already succeeded the temp dir is gone and this deletes nothing.
                tempDir.deleteRecursively()
                callback(null)
                return
            }
        }
    }
}
