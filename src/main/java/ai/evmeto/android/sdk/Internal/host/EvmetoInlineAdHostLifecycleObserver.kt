/*
 * Ties an InlineAdHost to a lifecycle owner: onStop pauses it, onStart resumes it and onDestroy
 * releases it.
 */
package ai.evmeto.android.sdk.Internal.host

import ai.evmeto.ads.InlineAdHost
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Forwards [androidx.lifecycle.Lifecycle] callbacks to [InlineAdHost.onPause]/[InlineAdHost.onResume]. */
internal class EvmetoInlineAdHostLifecycleObserver(
    private val session: InlineAdHost,
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        // The hidden flag guards pause and resume, so repeated stops or starts call them only on a
        // real change.
        if (!session.hidden) {
            session.hidden = true
            session.onPause()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (session.hidden) {
            session.hidden = false
            session.onResume()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        session.release()
    }
}
