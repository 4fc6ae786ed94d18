/*
 * Runs the Scroll and Pause ads against a local StubAdServer inside a visible host activity's
 * FrameLayout, and checks that a scroll ad's countdown follows its activity's stop and start. A
 * scroll ad is loaded first and then attached to the container; setPlaying drives its countdown,
 * whose values land in ticks. A pause ad loads when it is attached and hides once the Player
 * adapter reports playing. Results are read from the shared events list, from the container's
 * children and from the requests the server logged, with lastBid parsing the newest bid body.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.SkipCountdownView
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** The Scroll and Pause ads end to end against the stand-in, and the lifecycle rule they rest on. */
@RunWith(RobolectricTestRunner::class)
class ScrollPauseAdTest {
    private val server = StubAdServer()
    private val main get() = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()
    /**
     * Countdown values in the order the ad reported them.
     */
    private val ticks = mutableListOf<Int>()
    private val scrollListener = object : EvmetoScrollAdListener {
        override fun onAdLoaded(ad: EvmetoScrollAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoScrollAd, error: EvmetoError) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoScrollAd) { events += "shown" }
        override fun onAdHidden(ad: EvmetoScrollAd) { events += "hidden" }
    }
    private val pauseListener = object : EvmetoPauseAdListener {
        override fun onAdFailedToLoad(ad: EvmetoPauseAd, error: EvmetoError) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoPauseAd) { events += "shown" }
        override fun onAdHidden(ad: EvmetoPauseAd) { events += "hidden" }
    }
    /**
     * isPlaying is mutable so tests can flip it; the fixed position lets the bid's
     * current_playback_time be checked as 42000.
     */
    private class Player(override var isPlaying: Boolean) : EvmetoPlayerAdapter {
        override val currentPositionMs = 42_000L
    }

    @Before
    fun start() {
        initializeSdk(server)
    }

    @After
    fun close() = server.close()

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), { "events=$events" }, done)

    /** A visible host activity holding the ad's container. */
    private fun <A : Activity> host(type: Class<A>): Pair<ActivityController<A>, FrameLayout> {
        val controller = Robolectric.buildActivity(type).setup().visible()
        ReflectionHelpers.callInstanceMethod<Any>(controller.get().window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // The container replaces the content view, so its child count reflects only what the ad
        // added.
        val container = FrameLayout(controller.get()).also { controller.get().setContentView(it) }
        return controller to container
    }

    /**
     * Takes the last logged bid, so after several loads it reads the newest one.
     */
    private fun lastBid(): JsonObject = Json.parseToJsonElement(server.requests("/bid").last().body).jsonObject
    /**
     * Walks nested objects by key and throws if a key is missing or is not an object.
     */
    private fun JsonObject.at(vararg path: String) = path.fold(this) { o, k -> o[k]!!.jsonObject }

    private fun loadScroll(): EvmetoScrollAd {
        server.creativeType = 1
        events.clear()
        // The episode and its URL given here reach the bid's app.content, as the first test
        // checks.
        return EvmetoScrollAd("scroll-unit", episode = 3, episodeUrl = "https://host.example/ep3")
            .also { it.load(scrollListener); idleUntil { events.isNotEmpty() } }
    }

    @Test
    fun scrollAdLoadsAttachesCountsDownAndDetaches() {
        val ad = loadScroll()
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady)
        val bid = lastBid()
        // Scroll requests carry format 3; values are compared as JSON text, so numbers are
        // unquoted and strings keep their quotes.
        assertEquals("3", bid["imp"]!!.jsonArray[0].jsonObject.at("custom")["format"].toString())
        assertEquals("3", bid.at("app", "content")["episode"].toString())
        assertEquals("\"https://host.example/ep3\"", bid.at("app", "content", "ext")["episode_url"].toString())

        val (_, container) = host(Activity::class.java)
        // attach fires shown at once, but the overlay stays gone until setPlaying(true).
        ad.attach(container, 10, true, { ticks += it })
        assertEquals(listOf("loaded", "shown"), events)
        val overlay = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<SkipCountdownView>().single()
        assertEquals(View.GONE, overlay.visibility)
        // Playing shows the overlay; the server's 5 s dwell counts down, a tick a second.
        ad.setPlaying(true)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Looper time runs the timers while the real sleep covers the wall-clock check; six more
        // seconds count down from 5 to 0, one tick per second.
        main.idleFor(Duration.ofMillis(200)); Thread.sleep(1_100); main.idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(5, 4, 3, 2, 1, 0), ticks)
        // At zero the overlay switches its label to the skip prompt.
        assertEquals("Swipe up to skip", overlay.skipLabel.text)
        server.await("/track/event?name=ad_loaded&")
        server.await("/track/imp")

        // detach fires hidden, removes every view it added and sends ad_closed.
        ad.detach()
        assertEquals(listOf("loaded", "shown", "hidden"), events)
        assertEquals(0, container.childCount)
        server.await("/track/event?name=ad_closed&")
        ad.destroy()
    }

    @Test
    fun anAttachedAdPausesWhenItsActivityStopsAndResumesWhenItStarts() {
        // A plain activity reaches the host through the activity callbacks; a ComponentActivity
        // through its view tree's lifecycle owner.
        for (type in listOf(Activity::class.java, ComponentActivity::class.java)) {
            val ad = loadScroll()
            val (controller, container) = host(type)
            ticks.clear()
            ad.attach(container, null, true, { ticks += it })
            ad.setPlaying(true)
            // 1.1 s of looper time gives the ticks 5 and 4.
            main.idleFor(Duration.ofMillis(1_100))
            controller.pause().stop()
            // While the activity is stopped, 3 s pass with no tick.
            main.idleFor(Duration.ofSeconds(3))
            assertEquals(listOf(5, 4), ticks)
            controller.start().resume()
            // After the restart, 2.1 s more carry on from where it stopped, giving 3 and 2.
            main.idleFor(Duration.ofMillis(2_100))
            // The message names the activity type, so a failure shows which lifecycle route broke.
            assertEquals(type.simpleName, listOf(5, 4, 3, 2), ticks)
            // Released before the next iteration loads another ad.
            ad.destroy()
        }
    }

    @Test
    fun pauseAdShowsWhilePausedAndHidesOnPlay() {
        server.creativeType = 1
        val player = Player(isPlaying = false)
        val (_, container) = host(Activity::class.java)
        val ad = EvmetoPauseAd("pause-unit", setOf(CreativeType.IMAGE, CreativeType.H5_ZIP))
        // A pause ad loads when it is attached; its listener has no loaded callback, so shown is
        // the first event.
        ad.attach(container, player, pauseListener)
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("shown"), events)
        val custom = lastBid()["imp"]!!.jsonArray[0].jsonObject.at("custom")
        // Pause requests carry format 6, the two allowed types, and a size of 260 by 90.
        assertEquals(listOf("6", "[1,5]", "260", "90"), listOf("format", "creative_type", "w", "h").map { custom[it].toString() })
        assertEquals("42000", lastBid().at("app", "content", "ext")["current_playback_time"].toString())
        val banner = (container.getChildAt(0) as FrameLayout).getChildAt(0)
        // The banner is 260dp wide, converted with the density.
        assertEquals((260 * container.resources.displayMetrics.density).toInt(), banner.layoutParams.width)

        // On screen for a second: the impression; playing again hides the banner.
        main.idleFor(Duration.ofMillis(200)); Thread.sleep(1_100); main.idleFor(Duration.ofSeconds(1))
        server.await("/track/imp")
        // Flipping the adapter to playing is enough: 600 ms later the banner is hidden and
        // ad_closed is sent.
        player.isPlaying = true
        main.idleFor(Duration.ofMillis(600))
        assertEquals(listOf("shown", "hidden"), events)
        // The banner is removed from its parent, not just made invisible.
        assertFalse(banner.parent != null)
        server.await("/track/event?name=ad_closed&")

        // A zip comes back as its URL; the banner's renderer fetches and unzips it when it shows.
        server.creativeType = 5
        player.isPlaying = false
        // Attaching the same ad again runs a new load; events reach three when the second shown
        // arrives.
        ad.attach(container, player, pauseListener)
        idleUntil { events.size == 3 }
        // The zip creative is a WebView three levels down in the container.
        val web = ((container.getChildAt(0) as FrameLayout).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
        // Loading index.html can take more than one round, since the zip is fetched and unzipped
        // on show.
        idleUntil { shadowOf(web).lastLoadedUrl?.endsWith("/index.html") == true }
        ad.destroy()
    }

    @Test
    fun aPauseRequestForVideoOnlyFailsCleanly() {
        // VIDEO is never asked for on a pause; a video fill is refused without fetching the file.
        server.creativeType = 2
        val (_, container) = host(Activity::class.java)
        EvmetoPauseAd("pause-unit", setOf(CreativeType.VIDEO)).attach(container, Player(isPlaying = false), pauseListener)
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("failed:NoData"), events)
        // VIDEO was the only type asked for and is never sent on a pause, so the request has no
        // creative_type at all.
        assertFalse("creative_type" in lastBid()["imp"]!!.jsonArray[0].jsonObject.at("custom"))
        // The video file is never requested, and nothing is added to the container.
        assertTrue(server.requests("/creatives/video.mp4").isEmpty())
        assertEquals(0, container.childCount)
    }
}
