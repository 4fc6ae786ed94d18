package ai.evmeto.ads

/**
 * How the full-screen host closes an ad: ✕ at once, after a countdown (with a skip window when
 * max > min), or by the creative itself behind a 90 s safeguard.
 */
internal enum class AdMode {
    IMMEDIATE, COUNTDOWN, CREATIVE;

    companion object {
        /** The placements' name for [IMMEDIATE]. */
        val STANDARD = IMMEDIATE
    }
}
