package ai.evmeto.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lifecycle callbacks for [ExternalBrowserTracker].
 *
 * Marks the session once the host activity stops (onActivityStopped) and reports
 * the return on the next onActivityStarted. If the host activity is destroyed
 * before it stopped, the session is dropped.
 */
internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Any activity starting counts as the return, not only the host.
     */
    override fun onActivityStarted(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            // A start that comes before the host has stopped is ignored.
            if (!ExternalBrowserTracker.activityStopped) return
            if (ExternalBrowserTracker.onReturned == null) return
            ExternalBrowserTracker.notifyReturned()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            // Only the activity that launched the browser marks the session as away. Other
            // activities stopping in the app are ignored.
            if (activity !== ExternalBrowserTracker.hostActivity) return
            ExternalBrowserTracker.activityStopped = true
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(ExternalBrowserTracker) {
            if (activity !== ExternalBrowserTracker.hostActivity) return
            // Once stopped, onActivityStarted reports the return and cleans up.
            if (ExternalBrowserTracker.activityStopped) return
            ExternalBrowserTracker.reset()
        }
    }
}
