package ai.evmeto.ads

import ai.evmeto.android.sdk.Internal.host.EvmetoInlineAdHostLifecycleObserver
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Base host that mounts an [AdCreative] into an app-supplied container, ties it to the
 * container's lifecycle and fires the creative's load and impression tracking.
 */
internal abstract class InlineAdHost(
    val renderer: AdCreative,
    val renderContext: RenderContext,
) {

    var container: ViewGroup? = null
    var adView: View? = null
    /** Whether [renderer] has already been bound to its render context. */
    var rendered: Boolean = false
    var ready: Boolean = false
    var visibilityWatch: ViewabilityGate? = null
    var hidden: Boolean = false
    var hostActivity: Activity? = null
    var activityCallbacks: ActivityLifecycleForwarder? = null
    var lifecycleOwner: LifecycleOwner? = null
    var lifecycleObserver: DefaultLifecycleObserver? = null

    /** [renderContext] with its callback routed to [scheduleRenderFailure]; built on first use. */
    val renderContextLazy: Lazy<RenderContext> =
    lazy { createBoundRenderContext() }

    private fun createBoundRenderContext(): RenderContext =
        renderContext.copy(
        onRequestClose = { scheduleRenderFailure() }
    )

    /** Main-thread [Handler] used by [scheduleRenderFailure]. */
    val mainHandler = Handler(Looper.getMainLooper())
    /** Set once [scheduleRenderFailure] has run — blocks a second post. */
    var renderFailed: Boolean = false

    /** True once [release] has run — a late [attach] must not resurrect a destroyed creative. */
    var released: Boolean = false

    /** Mounts the creative into [container]; ignored if already attached or released. */
    fun attach(container: ViewGroup) {
        // A second attach is ignored, even with a different container.
        if (this.container != null) return
        if (released) {
            "EvmetoInlineAdHost: attach() on a released host — ignoring"
            return
        }
        this.container = container
        // The view is created before binding, so adView is set even when the creative is not
        // mounted.
        val view = renderer.createView(container.context)
        adView = view
        if (!rendered) {
            // If the creative invokes onRequestClose during this call, scheduleRenderFailure sets
            // renderFailed, which stops the mount below.
            renderer.bindRequest(renderContextLazy.value)
            rendered = true
        }
        // A creative that failed while binding is not mounted.
        if (renderFailed) {
            "EvmetoInlineAdHost: creative failed during bind — not mounting it"
            return
        }
        addCreativeView(container, view)
        bindLifecycle(container)
        // A pause-lifecycle host does not start the visibility watch here.
        if (this is PauseAdHost) return
        startVisibilityWatch()
    }

    /** Runs on the main thread after [scheduleRenderFailure], unless the host has been released. */
    abstract fun onRenderFailed()

    /** Adds the creative [view] to [container]. */
    abstract fun addCreativeView(container: ViewGroup, view: View)

    /**
     * Ties this host to the [container]'s [LifecycleOwner], or, without one, to the lifecycle of
     * the [Activity] the container's context wraps. With neither, background pause/resume is
     * unavailable.
     */
    open fun bindLifecycle(container: ViewGroup) {
        // A ViewTreeLifecycleOwner takes precedence. Activity callbacks are used only when there
        // is none.
        val ownerAncestor = container.findViewTreeLifecycleOwner()
        if (ownerAncestor != null) {
            // Resume and pause follow start and stop, so an activity that is paused but still
            // started keeps the creative running.
            val observer = EvmetoInlineAdHostLifecycleObserver(this)
            lifecycleOwner = ownerAncestor
            lifecycleObserver = observer
            ownerAncestor.lifecycle.addObserver(observer)
            return
        }
        // Unwrap the context chain down to its Activity, if any.
        var context: Context = container.context
        var activity: Activity? = null
        // The walk ends at the first context that is not a ContextWrapper. Activity is itself a
        // ContextWrapper, so it is found inside the loop.
        while (context is ContextWrapper) {
            if (context is Activity) {
                activity = context
                break
            }
            context = context.baseContext
        }
        if (activity != null) {
            hostActivity = activity
            val callbacks = ActivityLifecycleForwarder(this)
            activityCallbacks = callbacks
            // These callbacks are registered on the Application, so release must unregister them;
            // hostActivity is kept for that.
            activity.application.registerActivityLifecycleCallbacks(callbacks)
        } else {
            "EvmetoInlineAdHost: container has no ViewTreeLifecycleOwner nor host Activity —" +
                " background pause/resume unavailable"
        }
    }

    abstract fun onResume()

    abstract fun onPause()

    abstract fun onDestroyCreative()

    /** Detaches the lifecycle bindings, then destroys the creative. */
    open fun release() {
        // Set first, so a pending handleRenderFailure or a late attach sees the host as released.
        released = true
        // Detach the lifecycle first so no callback fires mid-destroy.
        val owner = lifecycleOwner
        val observer = lifecycleObserver
        // Fields are cleared before removal, so a repeated release skips this cleanup.
        lifecycleOwner = null
        lifecycleObserver = null
        if (owner != null && observer != null) {
            try {
                owner.lifecycle.removeObserver(observer)
            } catch (_: Exception) {
                // Non-essential lifecycle cleanup; destruction continues below.
            }
        }

        val activity = hostActivity
        val callbacks = activityCallbacks
        hostActivity = null
        activityCallbacks = null
        if (activity != null && callbacks != null) {
            try {
                activity.application.unregisterActivityLifecycleCallbacks(callbacks)
            } catch (_: Exception) {
                // Non-essential lifecycle cleanup; destruction continues below.
            }
        }

        // The host's own teardown runs before the renderer is destroyed.
        onDestroyCreative()
        renderer.destroy()
    }

    /** Fires `ad_loaded` and (re)starts the viewability watch that fires the impression. */
    fun startVisibilityWatch() {
        val view = adView ?: return
        renderContext.tracking?.let { tracking ->
            tracking.loadedMacros?.let { tracking.fireEvent("ad_loaded", it, transient = true) }
        }
        // The old watch is stopped so that only one watcher can fire the impression.
        visibilityWatch?.stopTracking()
        visibilityWatch =
                ViewabilityTracker.observe(
                        target = view,
                        requireArea = true,
                        onImpression = { renderContext.tracking?.let { it.fireImpression() } },
                )
    }

    /** Posts [handleRenderFailure] to the main thread, at most once per instance. */
    fun scheduleRenderFailure() {
        if (renderFailed) return
        // The flag is set before posting and never reset, so repeated close requests post once.
        renderFailed = true
        mainHandler.post { handleRenderFailure()
        }
    }

    /** Runs [onRenderFailed] unless the host has been released. */
    fun handleRenderFailure() {
        // A release between the post and this run skips onRenderFailed.
        if (released) return
        onRenderFailed()
    }

}
