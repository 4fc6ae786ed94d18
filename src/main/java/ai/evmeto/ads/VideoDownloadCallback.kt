package ai.evmeto.ads

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Streams one video response into [cacheFile] through a temporary file, refusing clips
 * larger than 73400320 bytes (70 MiB), and reports the file or a typed failure cause.
 */
internal class VideoDownloadCallback(
    private val url: String,
    // The file, or null + a typed cause.
    private val callback: (File?, DownloadError?) -> Unit,
    private val context: Context,
    private val cacheFile: File,
) : Callback {

    /**
     * OkHttp runs this callback on its dispatcher thread, so the callback here runs off the main
     * thread too.
     */
    override fun onFailure(call: Call, e: IOException) {
        "VideoFileCache: download failed for $url: ${e.javaClass.simpleName}: ${e.message}"
        callback(null, DownloadError.IO)
    }
    override fun onResponse(call: Call, response: Response) {
        // use() closes the response on every path, including the early returns.
        response.use { r ->
            if (r.isSuccessful.not()) {
                "VideoFileCache: download HTTP ${r.code} for $url"
                callback(null, DownloadError.HTTP)
                return
            }
            val resp = r.body ?: run {
                "VideoFileCache: empty response body for $url"
                callback(null, DownloadError.EMPTY)
                return
            }
            "VideoFileCache: HTTP 200 for $url, size=${resp.contentLength()}, type=${resp.contentType()}"

            // Content-Length is advisory (absent under chunked) — the streaming loop
            // re-enforces the cap mid-body below; this header check only spares the
            // download when the server declares the size up front.
            val contentLength = resp.contentLength()
            // 73_400_320 is 70 × 1024 × 1024. contentLength() is -1 when unknown, which passes
            // this check.
            if (contentLength > 73_400_320L) {
                "VideoFileCache: refusing ${contentLength}-byte clip " +
                    "(limit 73400320): $url"
                callback(null, DownloadError.TOO_LARGE)
                return
            }

            // Stream into a tmp file so an interrupted/oversized download can never become
            // a partial cache entry, then move it into place.
            val cacheDir = File(context.cacheDir, "evmeto_video_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // A random name keeps concurrent downloads from writing into the same temp file.
            val tmpFile = File(cacheDir, "tmp_${UUID.randomUUID()}")
            try {
                val downloaded = resp.byteStream().use { input ->
                    tmpFile.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            // The cap is checked before writing, so the temp file never grows past
                            // 73_400_320 bytes. Returning -1 leaves both use() blocks, closing
                            // both streams.
                            if (total > 73_400_320L) return@use -1L
                            output.write(buf, 0, n)
                        }
                        total
                    }
                }
                if (downloaded < 0) {
                    "VideoFileCache: clip exceeds 73400320 bytes: $url"
                    tmpFile.delete()
                    callback(null, DownloadError.TOO_LARGE)
                    return
                }
                // A successful response with an empty body lands here instead of caching a 0-byte
                // file.
                if (tmpFile.length() == 0L) {
                    "VideoFileCache: downloaded 0 bytes for $url"
                    tmpFile.delete()
                    callback(null, DownloadError.EMPTY)
                    return
                }
                // The old entry is deleted before the rename because renameTo can fail when the
                // target exists.
                if (cacheFile.exists()) cacheFile.delete()
                cacheFile.parentFile?.mkdirs()
                if (!tmpFile.renameTo(cacheFile)) {
                    // Rename can fail (e.g. across filesystems); copy as a fallback so the
                    // download is not lost.
                    "VideoFileCache: renameTo failed, copying instead"
                    tmpFile.copyTo(cacheFile, overwrite = true)
                    tmpFile.delete()
                }
                "VideoFileCache: ready for $url, file=${cacheFile.absolutePath}, bytes=${cacheFile.length()}"
                // Trimming runs only after the new entry is fully in place.
                VideoFileCache.trimCache(context, cacheFile)
                callback(cacheFile, null)
            } catch (e: Exception) {
                "VideoFileCache: download failed for $url: ${e.javaClass.simpleName}: ${e.message}"
                tmpFile.delete()
                callback(null, DownloadError.IO)
            }
        }
    }
}
