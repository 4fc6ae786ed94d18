package ai.evmeto.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock

/**
 * Opens a URL in the external browser and, once the host Activity comes
 * back, reports the URL and the whole seconds spent away through
 * `onReturned`. Without a host Activity the URL still opens, but the
 * return is not tracked.
 */
internal object ExternalBrowserTracker {

    /**
     * At most one launch is tracked; a new launch, a return or reset clears it.
     */
    private var pending: Pending? = null

    /**
     * Synchronized on the object, so launch, notifyReturn and reset never interleave.
     */
    @Synchronized
    fun launch(context: Context, url: String, onReturned: (String, Int) -> Unit) {
        // Drop any launch that is still pending.
        reset()

        // Find the Activity behind the context, if there is one.
        var ctx: Context? = context
        var host: Activity? = null
        // Unwraps ContextWrapper layers until an Activity turns up; an Application context ends at
        // a non-wrapper base and leaves host null.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                host = ctx
                break
            }
            ctx = ctx.baseContext
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (host == null) {
            // Launching from outside an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val launchCtx: Context = host ?: context
        try {
            launchCtx.startActivity(intent)
        } catch (e: Exception) {
            println("ExternalBrowserTracker: Failed to launch URL: $url, ${e.message}")
            // Nothing is pending after a failed start, because reset already ran at the top.
            return
        }

        if (host == null) {
            println("ExternalBrowserTracker: No host Activity in context; URL launched without return tracking.")
            return
        }

        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        pending = Pending(
            activity = host,
            url = url,
            startedAtMs = SystemClock.elapsedRealtime(),
            onReturned = onReturned,
        )

        val tracker = ActivityTracker()
        pending!!.watcher = tracker
        host.application.registerActivityLifecycleCallbacks(tracker)
    }

    @Synchronized
    fun notifyReturn() {
        val p = pending ?: return

        val cb = p.onReturned
        val url = p.url
        // Integer division truncates: 59,999 ms away reports 59 seconds.
        val elapsedSec = ((SystemClock.elapsedRealtime() - p.startedAtMs) / 1000).toInt()

        // State is cleared before the callback runs, so a callback that starts a new launch does
        // not get its pending entry wiped.
        reset()

        if (cb != null && url != null) {
            try {
                cb(url, elapsedSec)
            } catch (e: Exception) {
                println("ExternalBrowserTracker: onReturned callback threw: ${e.message}")
            }
        }
    }

    @Synchronized
    fun reset() {
        val p = pending
        // pending is cleared first, so the tracker's callbacks find nothing to act on even if
        // unregistering throws.
        pending = null
        val activity = p?.activity
        val watcher = p?.watcher
        if (activity != null && watcher != null) {
            try { activity.application.unregisterActivityLifecycleCallbacks(watcher) } catch (_: Exception) {}
        }
    }

    /**
     * Fires [notifyReturn] when the host Activity is resumed after it has
     * been paused, so the resume that belongs to the launch itself is
     * ignored.
     */
    private class ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            val p = pending ?: return
            // Identity check: resumes of any other Activity are ignored.
            if (activity !== p.activity) return
            if (!p.paused) return
            notifyReturn()
        }
        /**
         * A pause of the host marks that the browser took over; only a resume after that counts as
         * the return.
         */
        override fun onActivityPaused(activity: Activity) {
            val p = pending ?: return
            if (activity !== p.activity) return
            p.paused = true
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        // A host destroyed while away can no longer return: its launch is dropped.
        override fun onActivityDestroyed(activity: Activity) { if (activity === pending?.activity) reset() }
    }

    private class Pending(
        val activity: Activity?,
        val url: String?,
        val startedAtMs: Long,
        val onReturned: ((String, Int) -> Unit)?,
    ) {
        /**
         * Set right after construction; reset unregisters it from the host's Application.
         */
        var watcher: ActivityTracker? = null
        var paused: Boolean = false
    }
}
