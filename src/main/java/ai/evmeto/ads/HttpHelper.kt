package ai.evmeto.ads

import android.net.Uri
import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

object HttpHelper {

    /**
     * One client is shared by every call, so OkHttp's connection pool and dispatcher are reused.
     */
    val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()


    fun get2(uri: Uri) {
        val request = Request.Builder()
            .url(uri.toString())
            .get()
            .build()

        // This call is fire-and-forget, because the callback gets no handlers.
        client.newCall(request)
            .enqueue(HttpCallback(null, null));
    }

    fun post2(uri: Uri, jsonBody: String, headers: Map<String, String>?,
                 onError: ((Call, IOException) -> Unit)? = null,
                 onSuccess: ((Response) -> Unit)? = null) {
        val body = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(uri.toString())
            .header("Content-Type", "application/json")
            .post(body)
            .apply {
                // These are applied after Content-Type with header(), so a caller-supplied
                // Content-Type replaces it.
                headers?.forEach { (key, value) ->
                    header(key, value)
                }
            }
            .build()


        client.newCall(request).enqueue(HttpCallback(onError, onSuccess))
    }

    /**
     * JSON POST on the given client. [onResponse] owns the response and must close it; without
     * one the response is closed at once.
     */
    fun post(client: OkHttpClient, uri: Uri, jsonBody: String, headers: Map<String, String>?,
             onResponse: ((Response) -> Unit)?, onFailure: ((Call, IOException) -> Unit)?) {
        val request = Request.Builder()
            .url(uri.toString())
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .apply { headers?.forEach { (key, value) -> header(key, value) } }
            .build()
        client.newCall(request).enqueue(HttpCallback(onFailure, onResponse))
    }

    /** GET with optional headers; the callbacks work as for [post]. */
    fun get(uri: Uri, headers: Map<String, String>?, onResponse: ((Response) -> Unit)?, onFailure: ((Call, IOException) -> Unit)?) {
        val request = Request.Builder()
            .url(uri.toString())
            .get()
            .apply { headers?.forEach { (key, value) -> header(key, value) } }
            .build()
        client.newCall(request).enqueue(HttpCallback(onFailure, onResponse))
    }

    /** JSON POST on the shared [client]; the callbacks work as for the other [post]. */
    fun post(uri: Uri, json: String, headers: Map<String, String>?,
             onSuccess: ((Response) -> Unit)? = null, onFailure: ((Call, IOException) -> Unit)? = null) =
        post(client, uri, json, headers, onSuccess, onFailure)

    /** Fire-and-forget GET. */
    fun get(uri: Uri) = get(uri, null, null, null)
}

/** The placement engine's name for [HttpHelper] (BidLoader, ImageDownloader). */
internal typealias BidHttp = HttpHelper
