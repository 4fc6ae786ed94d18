package ai.evmeto.ads

import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpHelper {

    /**
     * One client is shared by every call, so OkHttp's connection pool and dispatcher are reused.
     */
    private val client = OkHttpClient()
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
                 onSuccess: ((String) -> Unit)?,
                 onError: ((Int, String) -> Unit)? = null) {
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
}
