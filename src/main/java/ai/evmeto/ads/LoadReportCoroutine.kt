package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoSDK
import android.view.ViewGroup

/**
 * Finishes loading a slot: optionally makes the creative transparent, pre-renders a
 * WebView creative at the container's size when requested, then records the
 * load macros and reports the slot through [onLoaded].
 */
internal class LoadReportCoroutine(
    private val transparentBackground: Boolean,
    private val renderer: AdCreative,
    private val prerender: Boolean,
    private val container: ViewGroup?,
    private val slot: AdSession,
    private val startMs: Long,
    private val onLoaded: (AdSession) -> Unit,
) {
    // Sets the {load_time} and {asset_size} macros on the tracker, then reports the slot.
    private fun reportLoad(
        slot: AdSession,
        startMs: Long,
        onLoaded: (AdSession) -> Unit,
    ) {
        // startMs must come from System.currentTimeMillis for this difference to be a duration.
        val loadTimeMs = System.currentTimeMillis() - startMs
        // An asset_size of zero or less becomes null.
        slot.tracker.loadedMacros = mapOf(
            "{load_time}" to loadTimeMs.toString(),
            "{asset_size}" to slot.material.assetBytes.takeIf { it > 0L }?.toString(),
        )
        onLoaded(slot)
    }

    suspend fun report() {
        // The creative's background is made transparent only when transparentBackground is set.
        if (transparentBackground) renderer.useTransparentBackground()
        val web = renderer as? WebViewCreativeRenderer
        if (prerender && web != null) {
            val availableWidthPx = container?.width ?: 0
            val screenWidthPx =
                container?.resources?.displayMetrics?.widthPixels ?: 0
            // Uses the smaller of container and screen width: 1_200 and 1_080 give 1_080. If
            // either is unknown (0), the container width is used as is.
            val fitWidthPx = when {
                availableWidthPx <= 0 || screenWidthPx <= 0 -> availableWidthPx
                else -> minOf(availableWidthPx, screenWidthPx)
            }
            // reportLoad runs in prerender's callback, so onLoaded waits for the pre-render.
            web.prerender(
                context = EvmetoSDK.appContext,
                ctx = slot.renderContext,
                width = fitWidthPx,
                height = container?.height ?: 0,
            ) { reportLoad(slot, startMs, onLoaded) }
        } else {
            reportLoad(slot, startMs, onLoaded)
        }
    }
}
