package ai.evmeto.ads

/** Why a full-screen ad closed: skipped while time was left, or closed at the end. */
internal enum class CloseReason {
    SKIP, CLOSE
}
