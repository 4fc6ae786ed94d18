/*
 * Turns an OkHttp image download into a nullable Bitmap for the callback. Network failures,
 * non-2xx codes and a missing or undecodable body all yield null, and the response is closed
 * before the callback runs.
 */
package ai.evmeto.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Banner ad load picture CallBack.
 */
internal class BannerImageCallback(val callback: (Bitmap?) -> Unit): Callback {
    override fun onFailure(call: Call, e: IOException) {
        println("BannerAd: Image load failed: ${e.message}")
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            println("BannerAd: Image load failed with code: ${response.code}")
            response.close()
            callback(null)
            return
        }

        val inputStream = response.body?.byteStream()
        val bitmap = inputStream?.let { BitmapFactory.decodeStream(it) }
        // Closing only here is safe because decodeStream has already read the body stream.
        response.close()
        if (bitmap == null) {
            println("BannerAd: Failed to decode image")
        }
        callback(bitmap)
    }
}
