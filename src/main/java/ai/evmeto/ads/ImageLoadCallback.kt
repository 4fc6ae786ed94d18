package ai.evmeto.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for feed ad image loading.
 *
 * Decodes the image bytes into a [Bitmap] and delivers it via the callback,
 * or null on failure.
 */
internal class ImageLoadCallback(
    private val callback: (Bitmap?) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            callback(null)
            return
        }

        val bitmap = response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
        response.close()
        callback(bitmap)
    }
}
