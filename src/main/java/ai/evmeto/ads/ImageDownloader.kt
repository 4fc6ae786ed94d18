/*
 * Downloads an image over HTTP and decodes it into a Bitmap, handing the result to a callback
 * together with the number of bytes read. startDownload reads the response body into memory with a
 * 16 MiB cap, checked first against the declared length and then while streaming. decodeBitmap
 * then decodes the bytes, downsampling by powers of two so that the longer side fits the screen.
 * Any refusal, failure or exception ends in a null Bitmap rather than a thrown error.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import okhttp3.ResponseBody

internal object ImageDownloader {

    /**
     * Wraps startDownload for callers that do not need the byte count.
     */
    fun downloadImage(url: String, onComplete: (Bitmap?) -> Unit) {
        startDownload(url) { bitmap, _ -> onComplete(bitmap) }
    }

    internal fun startDownload(url: String, onComplete: (Bitmap?, Long) -> Unit) {
        // Stays 0 unless the whole body was read within the limit, so both failure paths report 0
        // bytes.
        var imageBytes = 0L
        BidHttp.get(
            Uri.parse(url),
            null,
            onResponse = { response ->
                val bitmap = runCatching {
                    // use closes the response on every return path, including the early nulls.
                    response.use { resp ->
                        if (!resp.isSuccessful) {
                            Log.d("ImageDownloader: HTTP ${resp.code}")
                            return@use null
                        }
                        val body: ResponseBody = resp.body ?: return@use null

                        val declared = body.contentLength()
                        // contentLength() is -1 when the length is unknown, so such bodies pass
                        // here and are held to the limit only by the streaming check below.
                        if (declared > 16_777_216L) {
                            Log.d("ImageDownloader: refusing ${declared}-byte image (limit 16777216): $url")
                            return@use null
                        }
                        // Read at most 16 MiB; null means the stream went past the limit
                        val bytes = body.byteStream().use { stream ->
                            val out = ByteArrayOutputStream(
                                minOf(16_777_216, 65_536)
                            )
                            val buf = ByteArray(16_384)
                            var total = 0
                            var len: Int
                            while (stream.read(buf).also { len = it } >= 0) {
                                total += len
                                // This returns from the inner stream use, so bytes becomes null
                                // and the stream is still closed.
                                if (total > 16_777_216) return@use null
                                out.write(buf, 0, len)
                            }
                            out.toByteArray()
                        }
                        if (bytes == null) {
                            Log.d("ImageDownloader: image exceeds 16777216 bytes: $url")
                            return@use null
                        }
                        // Set before decoding, so a bitmap that fails to decode still reports the
                        // bytes that were downloaded.
                        imageBytes = bytes.size.toLong()
                        decodeBitmap(bytes, url)
                    }
                }.getOrElse { e ->
                    Log.d("ImageDownloader: decode failed for $url: ${e.javaClass.simpleName}: ${e.message}")
                    null
                }
                onComplete(bitmap, imageBytes)
            },
            onFailure = { _, e ->
                Log.d("ImageDownloader: failed: ${e.message}")
                onComplete(null, 0L)
            }
        )
    }

    private fun decodeBitmap(bytes: ByteArray, url: String): Bitmap? {
        // A bounds-only decode fills in outWidth and outHeight without allocating pixels; if the
        // data is unreadable they are not positive, and sample stays 1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight

        // The limit is never below 2048, and it falls back to 2048 if the display metrics cannot
        // be read.
        val screenMax = runCatching {
            val dm = EvmetoSDK.appContext.resources.displayMetrics
            max(dm.widthPixels, max(dm.heightPixels, 2048))
        }.getOrDefault(2048)

        var sample = 1
        if (srcW > 0 && srcH > 0) {
            // For example, a 4000x3000 image with a limit of 2048 gives 4000 > 2048, so sample
            // becomes 2, and then 2000 ≤ 2048 stops the loop.
            while (max(srcW, srcH) / sample > screenMax) sample *= 2
            if (sample > 1) {
                Log.d("ImageDownloader: downsampling ${srcW}x${srcH} by $sample (limit $screenMax): $url")
            }
        }

        // Retry once with a coarser sample size if decoding throws (e.g. out of memory)
        var attempts = 0
        // A null from the decoder returns at once without a retry; only a throw doubles the
        // sample, for example 2 to 4, before the second try.
        while (attempts < 2) {
            try {
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?: run {
                        Log.d("ImageDownloader: decoder returned null for $url")
                        null
                    }
            } catch (e: Throwable) {
                attempts++
                Log.d("ImageDownloader: decode attempt $attempts failed at sample=$sample (${e.javaClass.simpleName}): $url")
                sample *= 2
            }
        }
        return null
    }
}
