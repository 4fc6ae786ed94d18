package ai.evmeto.ads

import android.net.Uri

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object HttpSender {

    /**
     * One shared client, so every request reuses the same connection pool and dispatcher.
     */
    private val client: OkHttpClient = OkHttpClient()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun postJsonWithHeaders(
        uri: Uri,
        jsonBody: String,
        headers: LinkedHashMap<String, String>? = null,
        onResponse: ((String) -> Unit)? = null,
        onError: ((Request, IOException) -> Unit)? = null
    ) {
        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val requestBuilder = okhttp3.Request.Builder()
            .url(uri.toString())
            .header("Content-Type", "application/json")
            .post(requestBody)

        // add headers
        headers?.forEach { (k, v) -> requestBuilder.header(k, v) }
        // Caller headers are set after the default with header(), so a caller's Content-Type
        // replaces it.
        val request = requestBuilder.build()
        // Enqueued, so this returns at once. The handlers run later on OkHttp worker threads.
        client.newCall(request).enqueue(HttpCallback2(onError, onResponse))
    }

    fun get2(uri: Uri) {
        val request = okhttp3.Request.Builder()
            .url(uri.toString())
            .get()
            .build()
        // Fire-and-forget: no response or error handlers are passed.
        client.newCall(request).enqueue(HttpCallback2())
    }
}
