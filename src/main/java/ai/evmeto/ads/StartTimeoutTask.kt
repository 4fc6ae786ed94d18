/*
 * When run, clears the session's pendingTimeout. Then, only if the session is still registered and
 * its activity has not started, it unregisters the session and calls onTimeout.
 */
package ai.evmeto.ads

internal class StartTimeoutTask(
    private val session: RenderSession,
    private val sessionId: String,
    private val onTimeout: () -> Unit,
) : Runnable {
    override fun run() {
        session.pendingTimeout = null
        val current = RenderSession.sessions[sessionId]
        if (current != null && !current.activityStarted) {
            RenderSession.sessions.remove(sessionId)
            onTimeout()
        }
    }
}
