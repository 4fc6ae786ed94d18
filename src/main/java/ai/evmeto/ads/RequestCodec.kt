/*
 * Checks a JSON request description and encodes the JSON replies sent back for it. parseRequest
 * returns a RequestSpec or a RequestParseError and stops at the first failed check. The checks run
 * in order: the payload is an object, req_url is https with a host, req_type is GET or POST,
 * headers are filtered, and the body size is checked. Both reply builders escape U+2028 and U+2029
 * in their output.
 */
package ai.evmeto.ads

import java.net.URI
import java.util.LinkedHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal object RequestCodec {
    /**
     * Names are compared in lowercase, so "Host" matches too. A blocked header is dropped silently
     * instead of failing the parse.
     */
    private val blockedHeaders = setOf(
        "host",
        "content-length",
        "transfer-encoding",
        "connection",
        "user-agent"
    )

	private val json = Json { configureJson(this) }

	private fun configureJson(builder : JsonBuilder) = with(builder) {
		encodeDefaults  = false
		ignoreUnknownKeys = true
	}

	private fun putHeaders(headers : Map<String, String>, builder : JsonObjectBuilder) {
		for (entry in headers) {
			builder.put(entry.key, entry.value)
		}
	}

    fun parseRequest(payloadJson: String): RequestParseResult {

	    // Text that parses but is not an object, such as "[1]", gets the same invalid_payload code
	    // as malformed text, with a different message.
	    val requestObj: JsonObject = try {
		    json.parseToJsonElement(payloadJson) as? JsonObject ?: return RequestParseError(
                "invalid_payload",
                "requestObj must be a JSON object"
            )
        } catch (cause: Exception) {
		    return RequestParseError("invalid_payload", "unparseable requestObj: ${cause.message}")
	    }

        // Only a string value counts. A number, or a blank string that trims to empty, fails as
        // "req_url is required".
        val url = (requestObj["req_url"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.trim()
            .orEmpty()
        if (url.isEmpty()) {
            return RequestParseError("invalid_payload", "req_url is required")
        }
        validateUrl(url)?.let { return it }

        // Non-string values are still read: a number gives its text and an object its JSON.
        // Uppercasing lets "post" pass as POST.
        val declaredMethod = when (val element = requestObj["req_type"]) {
	        null -> null
	        JsonNull -> null
	        is JsonPrimitive -> element.content
	        else -> element.toString()
        }?.trim()?.uppercase().orEmpty()
        // A missing, null or blank method becomes GET. Anything else, such as PUT, returns
        // method_not_allowed.
        val method = when (declaredMethod) {
            "", "GET", "POST" -> declaredMethod.ifEmpty { "GET" }
            else -> return RequestParseError(
                "method_not_allowed",
                "req_type $declaredMethod is not allowed"
            )
        }

        // Numbers and booleans are kept as their text, while JSON null or nested values drop that
        // header. A non-object req_header gives an empty map.
        val headers = (requestObj["req_header"] as? JsonObject)
		    ?.filter { (name, _) -> name.isNotEmpty() && name.lowercase() !in blockedHeaders }
		    ?.mapNotNull { (name, element) ->
			    val value = (element as? JsonPrimitive)?.let { it.content.takeIf { _ -> it !is JsonNull } } ?: return@mapNotNull null
			    // Dropping names or values that contain CR, LF or NUL keeps one header from
			    // splitting into extra header lines.
			    if (name.any { it == '\r' || it == '\n' || it == '\u0000' }) return@mapNotNull null
			    if (value.any { it == '\r' || it == '\n' || it == '\u0000' }) return@mapNotNull null
			    name to value
		    }?.toMap() ?: emptyMap()

        // A string body is used as given, and an object or array is sent as its compact JSON text.
        val body = when (val element = requestObj["req_body"]) {
	        null -> null
	        JsonNull -> null
	        is JsonPrimitive -> element.content
	        else -> element.toString()
        }
        var notice: String? = null
        val effectiveBody = when {
            // This branch is tested first, so a GET body is dropped with a notice even when it is
            // oversized.
            method == "GET" && body != null -> {
                notice = "req_body ignored on a GET request"
                null
            }
            // The limit counts UTF-8 bytes, not characters. For example, 100000 three-byte
            // characters make 300000 bytes, which is over 262144.
            body?.toByteArray()?.size ?: 0 > 262144 -> {
                return RequestParseError(
                    "body_too_large",
                    "req_body exceeds 262144 bytes"
                )
            }
            else -> body
        }

        return ParsedRequest(RequestSpec(
            url = url,
            method = method,
            headers = headers,
            body = effectiveBody
        ), notice)
    }

    /**
     * Headers are written in the map's insertion order, and the body is always a JSON string.
     */
    fun buildSuccessResponse(
        requestId: String,
        status: Int,
        headers: LinkedHashMap<String, String>,
        body: String
    ): String = buildJsonObject {
	    put("id", requestId)
	    put("ok", true)
	    put("status", status)
	    putJsonObject("headers") {
		    putHeaders(headers, this)
	    }
	    put("body", body)
    }.toString().escapeJsLineTerminators()

    fun buildErrorResponse(requestId: String, code: String, message: String): String = buildJsonObject {
	    put("id", requestId)
	    put("ok", false)
	    put("code", code)
	    put("message", message)
    }.toString().escapeJsLineTerminators()

	private fun validateUrl(url : String) : RequestParseError? {
		val uri = try {
            URI(url)
        } catch (cause: Exception) {
            return RequestParseError("invalid_url", "req_url is not a valid URL")
        }
        val scheme = uri.scheme ?: return RequestParseError(
            "invalid_url",
            "req_url must be an absolute URL"
        )
        if (!scheme.equals("https", ignoreCase = true)) {
            return RequestParseError(
                "insecure_url",
                "only https is allowed, got $scheme"
            )
        }
        if (uri.host.isNullOrEmpty()) {
            return RequestParseError("invalid_url", "req_url has no host")
        }
		return null
    }

    /**
     * JSON allows these two characters raw, but older JavaScript parsers treat them as line
     * breaks. Escaping them keeps the reply valid inside a script string.
     */
    private fun String.escapeJsLineTerminators(): String = this
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
}
