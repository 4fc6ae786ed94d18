/*
 * Detaches the banner whenever its view leaves a window; attaching to a window does nothing.
 */
package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoBannerAd
import android.view.View

internal class BannerAttachListener(val banner: EvmetoBannerAd) : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) {
        banner.detach()
    }

    override fun onViewAttachedToWindow(v: View) {
    }
}
