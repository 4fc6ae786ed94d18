package ai.evmeto.ads

/**
 * The SDK's one logger. The code logs under several names (Logger, EvmetoLog, Log, log,
 * evmetoDbg, logVerbose, logError); all of them write to logcat through this object.
 */
internal const val TAG = "EvmetoSDK"

internal object Logger {
    fun d(message: String) { android.util.Log.d(TAG, message) }
    fun info(message: String) { android.util.Log.i(TAG, message) }
    fun w(message: String) { android.util.Log.w(TAG, message) }
    fun e(message: String) { android.util.Log.e(TAG, message) }
}

internal typealias EvmetoLog = Logger
internal typealias Log = Logger

internal fun log(message: String) = Logger.d(message)
internal fun String.evmetoDbg() = Logger.d(this)
internal fun String.logVerbose(tag: String) { android.util.Log.v(tag, this) }
internal fun String.logError(tag: String) { android.util.Log.e(tag, this) }
