/*
 * Drives the Mid and End full-screen ads through load, show, tracking and close against a local
 * StubAdServer. It also tests the pieces beneath them: renderer choice, the download caches,
 * placeholder filling, Tracking and the viewability gate. A load sets server.creativeType, calls
 * load with a listener that appends to the shared events list, and runs the main looper with
 * idleMainUntil until the first event arrives. A show goes through present, which takes the Intent
 * the ad starts from a host activity and builds EvmetoFullscreenAdActivity from it. Only loadMid
 * and loadEnd clear events, so one test can chain several ads.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.CreativeRendererSelector
import ai.evmeto.ads.CustomCreative
import ai.evmeto.ads.DownloadError
import ai.evmeto.ads.EvmetoJsBridge
import ai.evmeto.ads.FeedAdZipCache
import ai.evmeto.ads.H5Creative
import ai.evmeto.ads.H5ZipRenderer
import ai.evmeto.ads.ImageCreativeView
import ai.evmeto.ads.MuteButton
import ai.evmeto.ads.PlaceholderFiller
import ai.evmeto.ads.PromoCardView
import ai.evmeto.ads.RenderSession
import ai.evmeto.ads.Tracking
import ai.evmeto.ads.VideoFileCache
import ai.evmeto.ads.VideoPlayerListener
import ai.evmeto.ads.VideoRenderer
import ai.evmeto.ads.ViewabilityTracker
import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * Read again on each use so it shadows the current main looper; the looper is paused, so
     * posted work runs only when a test idles it.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Listener callbacks in the order they arrive; tests compare the whole list, so an extra or a
     * missing callback fails them.
     */
    private val events = mutableListOf<String>()
    private val midListener = object : EvmetoMidAdListener {
        override fun onAdLoaded(ad: EvmetoMidAd) { events += "loaded" }
        // The error message is kept so that failures such as NoData and NoBid can be told apart.
        override fun onAdFailedToLoad(ad: EvmetoMidAd, error: EvmetoError) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoMidAd) { events += "shown" }
        override fun onAdClosed(ad: EvmetoMidAd) { events += "closed" }
    }
    private val endListener = object : EvmetoEndAdListener {
        // The End listener has no shown callback, so an End ad's events go straight from loaded to
        // closed.
        override fun onAdLoaded(ad: EvmetoEndAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoEndAd, error: EvmetoError) { events += "failed" }
        override fun onAdClosed(ad: EvmetoEndAd) { events += "closed" }
    }

    @Before
    fun start() {
        // Every test starts from a completed initialize against this test's server.
        initializeSdk(server)
    }

    @After
    fun close() = server.close()

    /** Runs the main looper (its clock too, for the web renderers' prerender) until [done]. */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), { "events=$events" }, done)

    private fun loadMid(type: Int, types: Set<CreativeType> = emptySet()): EvmetoMidAd {
        // Clearing before the load means the idle loop stops at this load's first callback and not
        // at an earlier one.
        events.clear()
        // The server answers the next bid with this creative type number.
        server.creativeType = type
        return EvmetoMidAd("mid-unit", types).also { it.load(midListener); idleUntil { events.isNotEmpty() } }
    }

    private fun loadEnd(type: Int): EvmetoEndAd {
        events.clear()
        server.creativeType = type
        return EvmetoEndAd("end-unit").also { it.load(endListener); idleUntil { events.isNotEmpty() } }
    }

    /** Shows the ad from a host activity, starts the full-screen activity it asks for, and makes it visible. */
    private fun present(show: (Activity) -> Unit): Pair<Activity, EvmetoFullscreenAdActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        // nextStartedActivity takes the Intent that the ad passed to startActivity; building the
        // full-screen activity from it is what puts the ad on screen.
        val intent: Intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(EvmetoFullscreenAdActivity::class.java, intent).setup().visible().get()
        // Robolectric leaves the window's app visibility off; the window manager would turn it on.
        ReflectionHelpers.callInstanceMethod<Any>(screen.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // Idling here runs the layout pass and the show callbacks posted during setup.
        main.idle()
        return host to screen
    }

    private fun Activity.views(): List<View> {
        // Depth first, each parent before its children, starting from the content frame.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(findViewById(android.R.id.content)!!)
    }

    /** The full-screen host's close pill: the first TextView over the creative. */
    private fun Activity.closePill() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().first() }

    /** On screen for a second: the gate reads the wall clock, the looper runs its checks. */
    /** The promo card pinned over an image or video creative: its title and button show inside its 76dp; returns the button. */
    private fun Activity.promoCardButton(): TextView {
        // single() also fails if more than one card is pinned.
        val card = views().filterIsInstance<PromoCardView>().single()
        val density = resources.displayMetrics.density
        // 76dp times the screen density, truncated by toInt; for example 76 at density 1.0, or 114
        // at 1.5.
        assertEquals((76 * density).toInt(), card.height)
        val (title, button) = listOf("Stand-in app", "Install").map { text -> views().first { it is TextView && it.text == text } as TextView }
        for (view in listOf(title, button)) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val cardAt = IntArray(2).also { card.getLocationInWindow(it) }
            // A height of at least one line means the text was not clipped away.
            assertTrue("${view.text} laid out", view.width > 0 && view.height >= view.lineHeight)
            // Compares y coordinates in the window: both the top and the bottom of the view must
            // fall within the card.
            assertTrue("${view.text} inside the card", at[1] >= cardAt[1] && at[1] + view.height <= cardAt[1] + card.height)
        }
        return button
    }

    /**
     * 200 ms of looper time lets the gate start, the real sleep passes the wall-clock second, and
     * the last idle runs the checks that then see it.
     */
    private fun stayOnScreen() { main.idleFor(Duration.ofMillis(200)); Thread.sleep(1_100); main.idleFor(Duration.ofSeconds(1)) }

    /**
     * Waits for the tracking-event request with this name and returns it.
     */
    private fun event(name: String) = server.await("/track/event?name=$name&")

    @Test
    fun midAdLoadsShowsCountsDownAndCloses() {
        // IMAGE and VIDEO are both allowed; the bid below lists them as [1,2] even though the set
        // names VIDEO first.
        val ad = loadMid(1, setOf(CreativeType.VIDEO, CreativeType.IMAGE))
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady)
        val custom = Json.parseToJsonElement(server.await("/bid").body).jsonObject["imp"]!!.jsonArray[0].jsonObject["custom"]!!.jsonObject
        // A Mid request carries format 4; the End request below carries 5.
        assertEquals(4, custom["format"]!!.jsonPrimitive.int)
        assertEquals("[1,2]", custom["creative_type"].toString())

        val (_, screen) = present { ad.show(it) }
        assertEquals(listOf("loaded", "shown"), events)
        screen.promoCardButton()
        // The load macros reach ad_loaded; unknown placeholders are stripped.
        assertTrue(Regex("load_time=\\d+&asset_size=\\d+$").containsMatchIn(event("ad_loaded").path))
        val pill = screen.closePill()
        // During the countdown the pill shows the seconds left, and a click does not close the
        // activity.
        assertEquals("skip in 5s", pill.text)
        pill.performClick()
        assertFalse(screen.isFinishing)
        stayOnScreen()
        // The impression fires only after a second on screen; its URL must contain ts=1.
        assertTrue(server.await("/track/imp").path.contains("ts=1"))
        // Fifteen more seconds of looper time run the countdown out, after which the pill becomes
        // a close button.
        main.idleFor(Duration.ofSeconds(15))
        assertEquals("✕", pill.text)
        pill.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "closed"), events)
        // view_time gets a number and duration comes out empty, as a null entry does in
        // fillPlaceholders below.
        assertTrue(Regex("view_time=\\d+&duration=&").containsMatchIn(event("ad_closed").path))
        // A shown ad is spent: isReady is false after close.
        assertFalse(ad.isReady)
    }

    @Test
    fun endAdIsSkippedAndItsTapOpensTheClickUrl() {
        val ad = loadEnd(6)
        assertEquals(5, Json.parseToJsonElement(server.await("/bid").body).jsonObject["imp"]!!.jsonArray[0].jsonObject["custom"]!!.jsonObject["format"]!!.jsonPrimitive.int)
        val (_, screen) = present { ad.show(it) }
        // The custom card with its background image; a tap on the card opens adm.clicktrack.
        assertTrue(screen.views().any { it is TextView && it.text == "Stand-in app" })
        // Install sits on the card, so clicking it is a tap on the card; it starts an ACTION_VIEW
        // to the click-tracking URL that carries the bid.
        screen.views().first { it is TextView && it.text == "Install" }.performClick()
        val click = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, click.action)
        assertTrue(click.dataString!!.startsWith("${server.url}/track/click?bid="))
        stayOnScreen()
        main.idleFor(Duration.ofSeconds(10))
        // When the dwell is over, the End pill reads skip rather than ✕, and closing through it
        // sends ad_skip.
        assertEquals("skip", screen.closePill().text)
        screen.closePill().performClick()
        assertEquals(listOf("loaded", "closed"), events)
        event("ad_skip")
        // requests returns at once, unlike await, so this checks that no ad_closed was sent at
        // all.
        assertTrue(server.requests("/track/event?name=ad_closed").isEmpty())
    }

    @Test
    fun videoH5AndZipCreativesRender() {
        // Video (an End ad): ExoPlayer on the cached file, its events, the host's mute button, and the
        // promo card, whose button opens the click URL.
        var (_, screen) = present { loadEnd(2).show(it) }
        // Exactly one render session must be live; single() fails if an earlier session had
        // lingered.
        val video = RenderSession.sessions.values.single().renderer as VideoRenderer
        assertTrue(video.player != null && screen.views().any { it is android.view.TextureView })
        // Calls the player listener by hand with isPlaying true, which is what sends video_start.
        VideoPlayerListener(video, RenderSession.sessions.values.single().renderContext).onIsPlayingChanged(true)
        event("video_start")
        screen.views().filterIsInstance<MuteButton>().single().performClick()
        event("video_mute")
        screen.promoCardButton().performClick()
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("${server.url}/track/click?bid="))
        // finish followed by idle lets this session close before the next ad is shown.
        screen.finish(); main.idle()

        // H5 page: the WebView loads creative_url; the page's evmeto.open() opens the click URL
        // and evmeto.close() closes the ad.
        screen = present { loadMid(3).show(it) }.second
        var web = screen.views().filterIsInstance<WebView>().single()
        // lastLoadedUrl is the URL the WebView was asked to load, which here is the creative URL
        // as served.
        assertEquals(server.creativeUrl("page.html"), shadowOf(web).lastLoadedUrl)
        // The object the WebView exposes to scripts as evmeto; calling it directly acts as the
        // page's script.
        val bridge = shadowOf(web).getJavascriptInterface("evmeto") as EvmetoJsBridge
        bridge.open(); main.idle()
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.contains("/track/click"))
        // close finishes the screen through the main looper, hence the idle before the isFinishing
        // check.
        bridge.close(); main.idle()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "closed"), events)

        // H5 zip: the bundle is unzipped and its index.html loaded from the file system.
        screen = present { loadMid(5).show(it) }.second
        web = screen.views().filterIsInstance<WebView>().single()
        val index = shadowOf(web).lastLoadedUrl!!
        assertTrue(index.endsWith("/index.html") && File(index.removePrefix("file://")).isFile)
        screen.finish(); main.idle()
    }

    @Test
    fun h5BridgeSendsClicksInteractionsAndRequests() {
        val screen = present { loadMid(3).show(it) }.second
        val web = screen.views().filterIsInstance<WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface("evmeto") as EvmetoJsBridge
        // A click with a landing URL and a label still opens the tracked click URL.
        bridge.click("https://landing.example", "buy"); main.idle()
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.contains("/track/click"))
        // The bridge posts the body as given to the URL the page names.
        bridge.logInteractionToServer("${server.url}/interaction", "{\"step\":2}"); main.idle()
        assertEquals("{\"step\":2}", server.await("/interaction").body)
        // The request bridge: only https goes out; the answer reaches the page's result handler.
        assertEquals("r1", bridge.request("{\"req_url\":\"${server.url}/x\"}"))
        assertEquals("", bridge.request(null))
        main.idle()
        // The answer is delivered by evaluating JavaScript in the page; it carries the same id,
        // with ok false.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"id\":\"r1\",\"ok\":false,\"code\":\"insecure_url\""))
    }

    @Test
    fun noFillOrAnUnknownCreativeTypeFailsTheLoad() {
        // With noFill the bid comes back empty: the load fails with NoData, and a bid_error report
        // is posted.
        server.noFill = true
        assertEquals(listOf("failed:NoData"), loadMid(1).let { events })
        assertTrue(server.await("/error").body.contains("\"code\":\"bid_error\""))
        server.noFill = false
        // 9 is no creative type; AUDIO (4) has no renderer.
        assertEquals(listOf("failed:NoBid"), loadMid(9).let { events })
        val audio = loadMid(4)
        assertEquals(listOf("failed:NoBid"), events)
        // A failed load leaves the ad not ready.
        assertFalse(audio.isReady)
        // Each creative type gets its renderer.
        assertEquals(listOf(ImageCreativeView::class, VideoRenderer::class, H5Creative::class, H5ZipRenderer::class, CustomCreative::class, null),
            listOf(CreativeType.IMAGE, CreativeType.VIDEO, CreativeType.H5, CreativeType.H5_ZIP, CreativeType.CUSTOM, CreativeType.AUDIO)
                .map { CreativeRendererSelector.rendererFor(it)?.let { r -> r::class } })
    }

    @Test
    fun aCreativeUrlWithoutSchemeFailsItsDownloadAndLeavesNoWaiterBehind() {
        val context = RuntimeEnvironment.getApplication()
        val results = mutableListOf<Any?>()
        // Two identical rounds: the second round must give the same results as the first.
        repeat(2) {
            VideoFileCache.fetch(context, "cdn.example/clip.mp4", null) { _, error -> results += error }
            FeedAdZipCache.fetchZip(context, "cdn.example/ad.zip", null) { results += it }
            FeedAdZipCache.fetchZipCreative(context, "cdn.example/feed.zip", null) { results += it }
        }
        // In each round the video fetch reports NO_URL as its error, and both zip fetches hand
        // back null.
        assertEquals(listOf(DownloadError.NO_URL, null, null, DownloadError.NO_URL, null, null), results)
    }

    @Test
    fun macrosAreFilledAndTerminalEventsFireOnceAfterTheImpression() {
        // Keys in the map are replaced, with a null value becoming empty; {A1} is not in the map
        // and is left as it stands.
        assertEquals("a=12&b=&c={A1}&d=x", PlaceholderFiller.fillPlaceholders("a={load_time}&b={asset_size}&c={A1}&d={d}", mapOf("{load_time}" to "12", "{asset_size}" to null, "{d}" to "x")))
        // Event names map to their own URLs, and the impression URL has its own timestamp macro.
        val tracking = Tracking(mapOf("ad_closed" to "${server.url}/e/closed?v={view_time}", "ad_skip" to "${server.url}/e/skip"), "${server.url}/imp?t={timestamp}", null, "b1", "u1")
        // Sent before the impression, this ad_closed sends nothing; the one /e/closed request
        // counted later comes from the second call.
        tracking.fireEventWithViewTime("ad_closed")
        assertTrue(tracking.fireImpression())
        // fireImpression returns true only the first time it is called.
        assertFalse(tracking.fireImpression())
        tracking.fireEventWithViewTime("ad_closed")
        // Once ad_closed has fired, ad_skip sends nothing: only one terminal event goes out.
        tracking.fireEventWithViewTime("ad_skip")
        assertTrue(Regex("^/e/closed\\?v=\\d+$").matches(server.await("/e/closed").path))
        server.await("/imp")
        // A short wait for any stray request, then the counts: no skip, one impression, one close.
        Thread.sleep(300)
        assertTrue(server.requests("/e/skip").isEmpty() && server.requests("/imp").size == 1 && server.requests("/e/closed").size == 1)
    }

    @Test
    fun viewabilityNeedsOneContinuousSecondOnScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        val view = View(activity).also { activity.setContentView(it, FrameLayout.LayoutParams(100, 100)) }
        var fired = 0
        // At alpha 0.4 the view does not count as viewable, so a full second on screen fires
        // nothing.
        view.alpha = 0.4f
        val gate = ViewabilityTracker.observe(view, true) { fired++ }
        stayOnScreen()
        assertEquals(0, fired)
        // Viewable again: the second starts over, and the impression fires once.
        view.alpha = 1f
        // 300 ms of viewable time is not enough, because the second is counted again from when the
        // view became viewable.
        main.idleFor(Duration.ofMillis(300))
        assertEquals(0, fired)
        // Two stays give more than a continuous second; fired must be exactly 1, not 2.
        stayOnScreen(); stayOnScreen()
        assertEquals(1, fired)
        // Once it has fired, the tracker has removed its pre-draw listener.
        assertFalse(gate.preDrawAttached)
    }
}
