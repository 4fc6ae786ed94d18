package ai.evmeto.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the result of [RootCheckTask]: null until the check has run once in this process.
 * AdRequestFactory sends it as the device ext's `rooted` flag.
 */
internal object RootCheckState {
    @Volatile
    var rootedResult: Boolean? = null

    val cached: Boolean? get() = rootedResult

    /** The root check reads files and may spawn a shell, so it runs off the main thread. */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The directories of a PATH value, in order; empty entries are skipped. */
    fun splitPath(path: String?): List<String> =
        path.orEmpty().split(':').filter { it.isNotEmpty() }
}
