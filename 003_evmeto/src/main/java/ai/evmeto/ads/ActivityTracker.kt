/*
 * Relays host lifecycle changes into the shared state of ExternalBrowserTracker, always under that
 * object's lock so hostStopped, pendingLaunch and hostActivity are read and written together. A
 * stop of the host sets hostStopped. A later start of any activity, while a launch is pending,
 * reports the user's return. A host destroyed without having stopped clears the tracker.
 */
package ai.evmeto.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

// Forwards the host activity's start/stop/destroy to ExternalBrowserTracker.
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    /**
     * Any activity's start qualifies, not only the host's; a recorded stop and a pending launch
     * are both required.
     */
    override fun onActivityStarted(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            if (!ExternalBrowserTracker.hostStopped || ExternalBrowserTracker.pendingLaunch == null) return
            ExternalBrowserTracker.onUserReturned()
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            if (activity !== ExternalBrowserTracker.hostActivity) return
            ExternalBrowserTracker.hostStopped = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            if (activity !== ExternalBrowserTracker.hostActivity || ExternalBrowserTracker.hostStopped) return
            ExternalBrowserTracker.clear()
        }
    }
}
