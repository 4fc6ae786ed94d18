package ai.evmeto.android.sdk

/**
 * Errors reported by the SDK. Abstract rather than sealed: the banner, feed, interstitial and
 * rewarded ads report their own subclasses (NoBidError, NoDataError, ai.evmeto.ads.InternalError).
 */
abstract class EvmetoError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    /**
     * These objects are singletons, so one instance and stack trace is shared by every report.
     */
    object InvalidRequest : EvmetoError("InvalidRequest")

    object Timeout : EvmetoError("Timeout")

    object EncodingFailed : EvmetoError("EncodingFailed")

    object NoBid : EvmetoError("NoBid")

    object NoFill : EvmetoError("NoFill")

    object NoData : EvmetoError("NoData")

    /**
     * The only variant with a payload. details "x" gives the message "InternalError: x".
     */
    data class InternalError(val details: String) : EvmetoError("InternalError: $details")
}
