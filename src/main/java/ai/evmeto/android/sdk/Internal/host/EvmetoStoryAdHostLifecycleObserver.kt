/*
 * Ties a StoryAdHost to a lifecycle owner: onStop and onStart flip its paused flag before calling
 * syncPlayback, and onDestroy destroys the session.
 */
package ai.evmeto.android.sdk.Internal.host

import ai.evmeto.ads.StoryAdHost
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Forwards [androidx.lifecycle.Lifecycle] callbacks to [StoryAdHost.syncPlayback]. */
internal class EvmetoStoryAdHostLifecycleObserver(
    private val session: StoryAdHost,
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        // Checking the flag first skips syncPlayback when the host is already paused.
        if (!session.paused) {
            session.paused = true
            session.syncPlayback()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (session.paused) {
            session.paused = false
            session.syncPlayback()
        }
    }

    /**
     * Destruction runs whatever the paused flag holds.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        session.destroy()
    }
}

/** StoryAdHost's name for [EvmetoStoryAdHostLifecycleObserver]. */
internal typealias SessionObserver = EvmetoStoryAdHostLifecycleObserver
