package ai.evmeto.ads

/**
 * Removes a session from [RenderSession.sessions] and cancels its pending timeout.
 */
internal object SessionCleaner {
    fun cancelSession(sessionId: String) {
        // An unknown or already removed id returns without touching the handler.
        val session = RenderSession.sessions.remove(sessionId) ?: return
        session.pendingTimeout?.let { RenderSession.mainHandler.removeCallbacks(it) }
        session.pendingTimeout = null
    }
}
