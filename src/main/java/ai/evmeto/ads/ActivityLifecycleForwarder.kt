/*
 * Turns the host Activity's visibility changes into paired calls on the controller, with
 * controller.hidden as the shared flag: a stop calls onPause only when not already hidden, and a
 * start calls onResume only after such a stop. Destroying the host ends in controller.release().
 */
package ai.evmeto.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

/// Forwards stop, start and destroy of the host [Activity] to [controller].
internal class ActivityLifecycleForwarder(
    private val controller: InlineAdHost,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityStopped(activity: Activity) {
        // Activity does not override equals, so this compares references.
        if (activity != controller.hostActivity) return
        // A repeated stop while already hidden is dropped, so onPause is not called twice.
        if (controller.hidden) return
        controller.hidden = true
        controller.onPause()
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity != controller.hostActivity) return
        // A start with no recorded stop before it leaves the controller untouched.
        if (!controller.hidden) return
        controller.hidden = false
        controller.onResume()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity == controller.hostActivity) controller.release()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
