package ai.evmeto.ads

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-session render state, kept in [sessions] by session id.
 */
internal class RenderSession(
    val renderer: AdCreative,
    val renderContext: RenderContext,
    val closeBehavior: CloseBehavior,
    val timeoutMs: Long,
    val reportIntervalMs: Long,
    val skippable: Boolean,
    val onCloseRequested: (() -> Unit)?,
    val onProgress: ((Int) -> Unit)?,
    val onComplete: (() -> Unit)?,
) {
    /**
     * Volatile so writes from one thread are seen by others without locking.
     */
    @Volatile var closed: Boolean = false
    @Volatile var paused: Boolean = false
    @Volatile var lastReportMs: Long = -1L
    // Timeout posted on [mainHandler]; cancelled through SessionCleaner.
    @Volatile var pendingTimeout: StartTimeoutTask? = null

    companion object {
        /**
         * Concurrent map, so sessions can be added and removed from any thread.
         */
        val sessions: ConcurrentHashMap<String, RenderSession> = ConcurrentHashMap()
        /**
         * Anything posted here, such as pendingTimeout, runs on the main thread.
         */
        val mainHandler: Handler = Handler(Looper.getMainLooper())
    }
}
