/*
 * Releases the pause ad host once its view leaves the window, unregistering itself first so
 * release runs once.
 */
package ai.evmeto.ads

import android.view.View

internal class ViewDetachListener(private val host: PauseAdHost) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        host.release()
    }
}
