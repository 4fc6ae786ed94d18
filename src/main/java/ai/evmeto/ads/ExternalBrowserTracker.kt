/*
 * Tracks one external-browser visit at a time. launch opens the URL, and when it finds an Activity
 * behind the context it stores that activity, the URL, a start time and the callback, then
 * registers an ActivityLifecycleTracker. That tracker's events call notifyReturned, which computes
 * the whole seconds spent away, or reset, which drops the visit. Every method is synchronized on
 * this object, the same lock the tracker takes.
 */
package ai.evmeto.ads

import android.os.SystemClock

/**
 * Opens a URL in an external browser and reports, through a callback, when the user
 * comes back after the host activity stopped, with the URL and the seconds spent away.
 */
internal object ExternalBrowserTracker {
    var hostActivity: android.app.Activity? = null
    var trackedUrl: String? = null
    var startTimeMillis: Long = 0
    var onReturned: ((String, Int) -> Unit)? = null
    var activityStopped = false
    var lifecycleCallbacks: ActivityLifecycleTracker? = null

    /** Return tracking needs an Activity behind [hostContext]; without one the URL is only opened. */
    @Synchronized
    fun launch(hostContext: android.content.Context, url: String, onReturned: (String, Int) -> Unit) {
        // A new launch discards any earlier visit and unregisters its callbacks.
        reset()

        var activity: android.app.Activity? = null
        var ctx = hostContext
        // Unwraps ContextWrapper layers until it reaches an Activity; an application context ends
        // the loop with activity still null.
        while (ctx is android.content.ContextWrapper) {
            if (ctx is android.app.Activity) {
                activity = ctx
                break
            }
            ctx = ctx.baseContext
        }

        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        if (activity == null) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            (activity ?: hostContext).startActivity(intent)
        } catch (_: Exception) {
            // If starting the intent throws, for example when no app can handle it, nothing is
            // tracked.
            return
        }

        val a = activity ?: return

        hostActivity = a
        trackedUrl = url
        startTimeMillis = SystemClock.elapsedRealtime()
        this.onReturned = onReturned
        activityStopped = false
        val cb = ActivityLifecycleTracker()
        lifecycleCallbacks = cb
        a.application.registerActivityLifecycleCallbacks(cb)
    }

    @Synchronized
    fun notifyReturned() {
        val cb = onReturned
        val url = trackedUrl
        // Integer division truncates, so 2999 ms away gives 2.
        val duration = ((SystemClock.elapsedRealtime() - startTimeMillis) / 1000).toInt()
        // State is cleared before the callback, so a launch made from inside the callback is not
        // wiped afterwards.
        reset()
        if (cb != null && url != null) {
            try { cb(url, duration) } catch (_: Exception) {}
        }
    }

    @Synchronized
    fun reset() {
        val a = hostActivity
        val cb = lifecycleCallbacks
        hostActivity = null
        trackedUrl = null
        startTimeMillis = 0
        onReturned = null
        activityStopped = false
        lifecycleCallbacks = null
        if (a != null && cb != null) {
            try { a.application.unregisterActivityLifecycleCallbacks(cb) } catch (_: Exception) {}
        }
    }
}
