package ai.evmeto.ads

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp callback for [HttpHelper]: hands the failure or the response on. Without [onResponse]
 * the response is closed here, so fire-and-forget calls leak nothing.
 */
internal class HttpCallback(
    private val onFailure: ((Call, IOException) -> Unit)? = null,
    private val onResponse: ((Response) -> Unit)? = null,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onFailure?.invoke(call, e)
    }

    override fun onResponse(call: Call, response: Response) {
        val handler = onResponse
        if (handler == null) response.close() else handler(response)
    }
}

/**
 * OkHttp callback for [HttpSender]: hands the failed request and its error, or the response body
 * as text, on. The response is always closed here.
 */
internal class HttpSenderCallback(
    private val onError: ((Request, IOException) -> Unit)? = null,
    private val onResponse: ((String) -> Unit)? = null,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onError?.invoke(call.request(), e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { onResponse?.invoke(it.body?.string().orEmpty()) }
    }
}
