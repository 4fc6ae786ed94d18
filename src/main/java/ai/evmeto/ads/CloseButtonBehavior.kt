package ai.evmeto.ads

/**
 * How EvmetoWebViewActivity offers its ✕ (extra "close_button_behavior"): at once (STANDARD),
 * after "countdown_duration" seconds (COUNTDOWN), or hidden while the creative closes itself,
 * behind the 90 s safe-guard (INTERACTIVE, also set by "is_interactive").
 */
enum class CloseButtonBehavior {
    STANDARD, COUNTDOWN, INTERACTIVE
}
