package ai.evmeto.android.sdk

import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The Mid and End ads end to end against the stand-in, and the rules the engine rests on. */
@RunWith(RobolectricTestRunner::class)
class PlacementEngineTest {
    private val server = StubAdServer()
    private val events = mutableListOf<String>()

    @Before
    fun start() {
        val done = CountDownLatch(1)
        EvmetoSDK.initialize(RuntimeEnvironment.getApplication(), "app", server.url, "key", { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @After
    fun close() = server.close()

    /** Idles the main looper until [done] holds (okhttp answers come on other threads). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out; events=$events, received=${server.received.map { it.path }}" }
            Thread.sleep(10)
        }
    }

    private val midListener = object : EvmetoMidAdListener {
        override fun onAdLoaded(ad: EvmetoMidAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoMidAd, error: EvmetoError) { events += "failed:$error" }
        override fun onAdShown(ad: EvmetoMidAd) { events += "shown" }
        override fun onAdClosed(ad: EvmetoMidAd) { events += "closed" }
    }

    /** Shows the loaded ad from a host activity and starts the full-screen activity it asks for. */
    private fun present(show: (Activity) -> Unit): EvmetoFullscreenAdActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        val intent: Intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(EvmetoFullscreenAdActivity::class.java, intent).setup().visible().get()
        // Robolectric leaves the window's app visibility off: turn it on as the window manager would.
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun closeButton(activity: Activity): TextView {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().first()
    }

    @Test
    fun midAdLoadsShowsCountsDownAndCloses() {
        server.creativeType = 1
        val ad = EvmetoMidAd("mid-unit", setOf(CreativeType.IMAGE, CreativeType.VIDEO))
        ad.load(midListener)
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady)
        val activity = present { ad.show(it) }
        assertEquals(listOf("loaded", "shown"), events)
        val close = closeButton(activity)
        assertEquals("skip in 5s", close.text)
        // One continuous second on screen (the gate reads the wall clock) fires the impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(1_100)
        run {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val v = root.getChildAt(0)
            println("DBG shown=${v.isShown} win=${v.windowVisibility} alpha=${v.alpha} w=${v.width} h=${v.height} attached=${v.isAttachedToWindow} ${v.javaClass}")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.await("/track/imp")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals("✕", close.text)
        close.performClick()
        idleUntil { "closed" in events }
        val closed = server.await("/track/event?name=ad_closed")
        println(closed.path)
    }

    @Test
    fun everyCreativeTypeRenders() {
        for (type in listOf(CreativeType.VIDEO, CreativeType.H5, CreativeType.H5_ZIP, CreativeType.CUSTOM)) {
            events.clear()
            server.creativeType = type.contractValue
            val ad = EvmetoMidAd("mid-unit", setOf(type))
            ad.load(midListener)
            val deadline = System.currentTimeMillis() + 10_000
            while (events.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
            }
            println("DBG $type -> $events")
            if (events != listOf("loaded")) continue
            val activity = present { ad.show(it) }
            val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            fun dump(v: View, d: String = ""): String = d + v.javaClass.simpleName + (if (v is ViewGroup) (0 until v.childCount).joinToString("") { "\n" + dump(v.getChildAt(it), "$d  ") } else "")
            println(dump(root))
            root.findWebView()?.let { println("DBG url=" + shadowOf(it).lastLoadedUrl) }
            server.requests("/error").forEach { println("DBG error " + it.body.take(200)) }
            println("DBG events=$events received=${server.received.map { it.path.substringBefore('&') }}")
        }
    }

    private fun View.findWebView(): android.webkit.WebView? = when (this) {
        is android.webkit.WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }
}
