/*
 * Runs one host flow end to end as a Robolectric test against a StubAdServer. It initializes the
 * SDK and waits for onComplete, then sets content and user context. It loads a Mid ad by pumping
 * the main looper until the listener answers, and shows it from a plain Activity. It then drives
 * the full-screen activity through its countdown, taps the close view, and prints what the server
 * received. Each wait is bounded by wall-clock time, so a stalled step ends the run instead of
 * hanging it.
 */
package ai.evmeto.example

import ai.evmeto.android.sdk.CreativeType
import ai.evmeto.android.sdk.EvmetoContentContext
import ai.evmeto.android.sdk.EvmetoError
import ai.evmeto.android.sdk.EvmetoMidAd
import ai.evmeto.android.sdk.EvmetoMidAdListener
import ai.evmeto.android.sdk.EvmetoSDK
import ai.evmeto.android.sdk.EvmetoUserContext
import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A host app in a few lines, run under Robolectric against the stand-in ad server:
 * mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() = StubAdServer().use { server ->
        val started = CountDownLatch(1)
        EvmetoSDK.initialize(RuntimeEnvironment.getApplication(), "example-app", server.url, "example-key", onComplete = { ok ->
            println("example: initialize onComplete($ok)")
            started.countDown()
        }, userContext = EvmetoUserContext(userId = "user-1", age = 30))
        // await returns false after 10 s without throwing, and that result is ignored, so the run
        // goes on even if initialize never completed.
        started.await(10, TimeUnit.SECONDS)
        EvmetoSDK.setContentContext(EvmetoContentContext(seriesName = "Example series", episodeNumber = 1))
        EvmetoSDK.updateUserContext(hashedEmail = EvmetoSDK.helperHashEmail("user@example.com"))
        println("example: endpoint=${EvmetoSDK.endpoint} version=${EvmetoSDK.version}")
        println("example: user=${EvmetoSDK.userContext}")
        println("example: content=${EvmetoSDK.contentContext}")

        // One Mid ad: load it, show it full screen from the host's activity, let it count down, close it.
        val main = shadowOf(Looper.getMainLooper())
        // The listener writes result; it stays null until the looper is idled and one of the
        // callbacks runs.
        var result: String? = null
        val ad = EvmetoMidAd("example-mid", setOf(CreativeType.IMAGE))
        ad.load(object : EvmetoMidAdListener {
            override fun onAdLoaded(ad: EvmetoMidAd) { result = "loaded"; println("example: mid onAdLoaded, isReady=${ad.isReady}") }
            override fun onAdFailedToLoad(ad: EvmetoMidAd, error: EvmetoError) { result = "failed"; println("example: mid onAdFailedToLoad($error)") }
            override fun onAdShown(ad: EvmetoMidAd) = println("example: mid onAdShown")
            override fun onAdClosed(ad: EvmetoMidAd) = println("example: mid onAdClosed")
        })
        val deadline = System.currentTimeMillis() + 10_000
        // The main looper is paused under Robolectric, so queued callbacks run only inside idle().
        // The loop polls every 10 ms for up to 10 s.
        while (result == null && System.currentTimeMillis() < deadline) { main.idle(); Thread.sleep(10) }
        // Anything but "loaded", including null after the deadline, ends the run before anything
        // is shown.
        if (result != "loaded") return@use
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(host)
        // show() only records the intent it starts. nextStartedActivity takes that intent, so the
        // full-screen activity is built with the extras the ad put in it.
        val screen = Robolectric.buildActivity(EvmetoFullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        // Robolectric leaves the window's app visibility off; the window manager would turn it on.
        ReflectionHelpers.callInstanceMethod<Any>(screen.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // This relies on the activity's layout: the first child of the content frame is taken as
        // the ad's root view.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The first TextView among the root's direct children is taken as the close pill. first()
        // throws if there is none.
        val close = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().first()
        println("example: close pill reads '${close.text}'")
        // On screen for a second (the viewability gate reads the wall clock): the impression fires.
        main.idle(); Thread.sleep(1_100)
        // idleFor moves the looper clock ahead 16 s and runs the delayed countdown tasks without
        // waiting that long in real time.
        main.idleFor(Duration.ofSeconds(16))
        println("example: after the countdown the pill reads '${close.text}'")
        close.performClick()
        main.idle()
        // A short real wait lets requests still in flight reach the server before received is
        // read.
        Thread.sleep(300)
        // substringBefore('&') cuts each path at its first '&', so only the part before it is
        // printed.
        println("example: the stand-in received ${server.received.map { it.method + " " + it.path.substringBefore('&') }}")
    }
}
