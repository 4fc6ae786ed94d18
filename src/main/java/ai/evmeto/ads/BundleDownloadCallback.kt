package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for interactive ad bundle download.
 *
 * Unzips the downloaded bundle into a new cache directory and loads its
 * index.html in the Activity's WebView.
 */
internal class BundleDownloadCallback(
    private val activity: EvmetoWebViewActivity
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Download failure is ignored.
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            return
        }

        val inputStream = response.body?.byteStream() ?: return
        try {
            val destDir = File(activity.cacheDir, UUID.randomUUID().toString())
            destDir.mkdirs()

            activity.unzip(inputStream, destDir)
            activity.currentAdBundlePath = destDir.absolutePath

            // Load index.html in WebView
            val indexFile = File(destDir, "index.html")
            if (indexFile.exists()) {
                activity.runOnUiThread {
                    activity.webView.loadUrl("file://${indexFile.absolutePath}")
                }
            }
        } catch (e: Exception) {
            // Unzip failure is ignored.
        }
    }
}
