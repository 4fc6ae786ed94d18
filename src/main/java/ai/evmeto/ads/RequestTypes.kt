package ai.evmeto.ads

/** A creative's HTTP request through the `evmeto.request` bridge, as RequestCodec accepted it. */
internal data class RequestSpec(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String?,
)

/** RequestCodec's verdict on a bridge request: accepted, or refused with a code. */
internal sealed class RequestParseResult

/** An accepted request, with a note for the log (for example a GET body that was dropped). */
internal data class ParsedRequest(val spec: RequestSpec, val notice: String?) : RequestParseResult()

/** A refused request: the code and message sent back to the page. */
internal data class RequestParseError(val code: String, val message: String) : RequestParseResult()
