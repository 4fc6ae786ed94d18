/*
 * Turns an OkHttp image response into a Bitmap for the callback; a network failure, non-success
 * status, missing body or undecodable bytes all deliver null.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

/**
 * Image load callback
 */
internal class ImageLoadCallback(private val callback: (Bitmap?) -> Unit) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val bitmap = if (response.isSuccessful) {
            response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
        } else {
            null
        }
        // Closed before the callback runs, so the body is released whatever the callback then
        // does.
        response.close()
        callback(bitmap)
    }
}
