/*
 * Declares what each creative must do: build its view, bind a render context, show, pause, mute
 * and be destroyed. whenReady runs its callback at once unless overridden, and onDetached does
 * nothing by default.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.CreativeType
import android.content.Context
import android.widget.FrameLayout

internal interface AdCreative {
    val creativeType: CreativeType
    fun createView(context: Context): FrameLayout
    fun bindRequest(renderContext: RenderContext)
    /** Switches the creative to a transparent background. */
    fun useTransparentBackground()
    fun whenReady(onReady: () -> Unit) { onReady() }
    fun show()
    fun pause()
    fun onDetached() {}
    fun setMuted(muted: Boolean)
    fun destroy()
}
