/*
 * Sends HTTP requests through one shared OkHttpClient and enqueues every call, so none blocks the
 * caller; outcomes go through HttpSenderCallback. postJsonWithHeaders and post build JSON POSTs
 * that set Content-Type first and then apply caller headers. post can also derive a client with a
 * call timeout. get sends a bare GET with no handlers, and send and fire are thin aliases of
 * postJsonWithHeaders and get.
 */
package ai.evmeto.ads

import android.net.Uri

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object HttpSender {

    /**
     * Shared, so calls reuse its connection pool and dispatcher; clients derived with newBuilder
     * in post share them too.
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
        val request = requestBuilder.build()
        client.newCall(request).enqueue(HttpSenderCallback(onError, onResponse))
    }

    fun get(uri: Uri) {
        val request = okhttp3.Request.Builder()
            .url(uri.toString())
            .get()
            .build()
        // No handlers are passed, so the caller never sees the response or any error.
        client.newCall(request).enqueue(HttpSenderCallback())
    }

    /**
     * The reports' POST: JSON body, optional headers, failures to [onFailure]. A positive
     * [timeoutSeconds] bounds the whole call.
     */
    fun post(
        uri: Uri,
        json: String,
        headers: LinkedHashMap<String, String>? = null,
        onFailure: ((Request, IOException) -> Unit)? = null,
        timeoutSeconds: Long = 0,
    ) {
        val request = Request.Builder()
            .url(uri.toString())
            .header("Content-Type", "application/json")
            .post(json.toRequestBody(jsonMediaType))
            .apply { headers?.forEach { (k, v) -> header(k, v) } }
            .build()
        // A timeout of 0 or less keeps the shared client, which has no overall call timeout by
        // default; for example, 5 gives a derived client whose whole call must finish within 5
        // seconds.
        val caller = if (timeoutSeconds > 0) client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build() else client
        caller.newCall(request).enqueue(HttpSenderCallback(onFailure))
    }

    /** The senders' POST, without headers or timeout. */
    fun send(url: Uri, payload: String, onFailure: ((Request, IOException) -> Unit)? = null) =
        postJsonWithHeaders(url, payload, onError = onFailure)

    /** A bodiless GET of [uri] (the billing pixel's fallback). */
    fun fire(uri: Uri) = get(uri)
}
