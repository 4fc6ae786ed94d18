/*
 * Turns the host Activity's start and stop callbacks into the host's paused flag, and tears the
 * host down when that Activity is destroyed. Every other Activity in the application is ignored
 * through an identity comparison.
 */
package ai.evmeto.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches host-Activity lifecycle and relays foreground/background as
 * visibility hints. Application-wide; filters on the registered Activity.
 */
internal class ActivityLifecycleHandler(
    private val host: StoryAdHost,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        // The paused check makes repeated starts a no-op, so syncPlayback runs only when the flag
        // actually flips.
        if (activity === host.hostActivity && host.paused) {
            host.paused = false
            host.syncPlayback()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity === host.hostActivity && !host.paused) {
            host.paused = true
            host.syncPlayback()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity === host.hostActivity) host.destroy()
    }
}
