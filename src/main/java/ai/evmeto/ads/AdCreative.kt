package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import android.content.Context
import android.widget.FrameLayout

internal interface AdCreative {
    val creativeType: CreativeType
    fun createView(context: Context): FrameLayout
    fun bindRequest(renderContext: RenderContext)
    fun load()
    /**
     * By default the callback runs at once. Creatives that must prepare before showing override
     * this.
     */
    fun whenReady(onReady: () -> Unit) { onReady() }
    fun show()
    fun pause()
    fun onDetached() {}
    /** The web renderers' name for the transparent-background switch that [load] stands for. */
    fun useTransparentBackground() {}
    fun setMuted(muted: Boolean)
    fun destroy()
}
