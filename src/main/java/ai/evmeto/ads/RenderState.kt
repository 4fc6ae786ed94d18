package ai.evmeto.ads

/**
 * Lifecycle of a WebView creative: not yet loaded, loaded off-screen, live, or live but paused
 * (after a click opened the browser, or after the creative was swiped or hidden).
 */
internal enum class RenderState { INITIAL, PRERENDERED, ACTIVE, PAUSED_BY_BROWSER, PAUSED_BY_SWIPE }
