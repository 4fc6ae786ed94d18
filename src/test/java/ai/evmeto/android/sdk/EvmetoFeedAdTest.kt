/*
 * Robolectric tests of EvmetoFeedAd in both of its forms, an image card and a zip-bundled H5 page
 * in a WebView. Each test loads against a local StubAdServer, attaches the ad to a FrameLayout in
 * a live Activity and records listener callbacks as tags. The flow runs load, then attach, then
 * setPlaying: the first play counts the impression and sends billing, profile and show reports,
 * and every play starts a per-second countdown. The H5 tests call the WebView client and the
 * JavaScript bridge directly, covering clicks, outside links and bundle path checks.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdCardView
import ai.evmeto.ads.FeedAdH5View
import ai.evmeto.ads.JsBridge
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The feed ad: load (image card and zip H5), attach, setPlaying, countdown, click. */
@RunWith(RobolectricTestRunner::class)
class EvmetoFeedAdTest {
    private val server = StubAdServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val container = FrameLayout(activity.get()).also { activity.get().setContentView(it) }
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : EvmetoFeedAdListener {
        override fun onAdLoaded(ad: EvmetoFeedAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoFeedAd, error: Throwable) { events += "failed:${error.message}" }
        override fun onAdImpression(ad: EvmetoFeedAd) { events += "impression" }
        override fun onAdClicked(ad: EvmetoFeedAd) { events += "clicked" }
        // Ticks are tagged with the seconds left, e.g. "tick4" down to "tick0".
        override fun onAdPlaybackTick(ad: EvmetoFeedAd, secondsLeft: Int) { events += "tick$secondsLeft" }
    }

    @After
    fun close() = server.close()

    /**
     * Returns after any first callback, loaded or failed, so the failure tests use this helper
     * too.
     */
    private fun load(episode: Int? = null): EvmetoFeedAd {
        initializeSdk(server, advertisingId = "adid-1")
        val ad = EvmetoFeedAd("feed-1").apply { delegate = listener }
        ad.load(episode)
        idleMainUntil(null, { "no load result" }) { events.isNotEmpty() }
        return ad
    }

    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun json(prefix: String) = Json.parseToJsonElement(server.await(prefix).body).jsonObject
    /**
     * Every click report so far, parsed, in the order the server received them.
     */
    private fun clicks() = server.requests("/logging/click").map { Json.parseToJsonElement(it.body).jsonObject }
    private fun JsonObject.text(key: String) = get(key)!!.jsonPrimitive.content

    /**
     * Only shown TextViews match, so a hidden copy of the hint text does not count.
     */
    private fun ViewGroup.find(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstNotNullOfOrNull {
        if (it is TextView && it.text == text && it.isShown) it else (it as? ViewGroup)?.find(text)
    }

    /** Plays: the impression's billing, profile and show metrics, and the countdown with its ticks. */
    private fun playAndCount(ad: EvmetoFeedAd) {
        // The first play fires the impression and the first tick; 10 ms lets both reach the
        // listener.
        ad.setPlaying(true)
        tick(10)
        assertEquals(listOf("loaded", "impression", "tick4"), events)
        assertTrue(container.find("Swipe to skip in 4s") != null)
        val bidId = "bid-" + json("/bid").text("id")
        assertEquals(bidId, json("/win/$bidId")["ad_object"]!!.jsonArray[0].jsonObject.text("bid_id"))
        assertEquals("adid-1", json("/user_profile/update").text("adid"))
        assertEquals("feed-1", json("/logging/adsloading").text("ad_unit_id"))
        // 4 100 ms fits four more one-second ticks, down to 0, after which the hint becomes "Swipe
        // up to skip".
        tick(4_100)
        assertEquals(listOf("tick3", "tick2", "tick1", "tick0"), events.drop(3))
        assertTrue(container.find("Swipe up to skip") != null)
    }

    /** The last opened URL, with its click_id decoded. */
    private fun opened(prefix: String): Uri {
        // The intent the click started; its URL must begin with prefix and carry a click_id that
        // decodes to the feed campaign.
        val url = shadowOf(activity.get()).nextStartedActivity.data!!
        assertTrue(url.toString(), url.toString().startsWith(prefix))
        val clickId = Json.parseToJsonElement(String(Base64.decode(url.getQueryParameter("click_id"), Base64.DEFAULT))).jsonObject
        assertEquals("campaign-feed-1", clickId.text("campaign_id"))
        return url
    }

    @Test
    fun anImageCardLoadsPlaysCountsDownAndReportsItsClick() {
        // Episode 3 is sent as app.content.episode_number.
        val ad = load(episode = 3)
        assertTrue(ad.isReady)
        val imp = json("/bid")["imp"]!!.jsonArray[0].jsonObject
        assertEquals(320, imp["feed"]!!.jsonObject["w"]!!.jsonPrimitive.int)
        // A feed imp carries a feed object instead of banner.
        assertFalse("banner" in imp)
        assertEquals("feed", imp.text("ad_type"))
        assertEquals(3, json("/bid")["app"]!!.jsonObject["content"]!!.jsonObject["episode_number"]!!.jsonPrimitive.int)
        ad.attach(container)
        val card = container.getChildAt(0) as AdCardView
        assertEquals("Product for feed-1", card.titleView.text)
        playAndCount(ad)
        // The swipe hint stands at least as high as the card, so it draws over it.
        assertTrue(card.swipeOverlay.isShown && card.swipeOverlay.z >= card.cardLayout.z)

        // The CTA: a click report, the URL opened with a click_id; back from the browser, a report.
        card.ctaView.performClick()
        val url = opened("https://shop.example/item?unit=feed-1")
        activity.pause().stop()
        activity.start().resume()
        // Stopping playback adds a feed_impression_end report to the two feed_ad click reports.
        ad.setPlaying(false)
        // Waits in wall-clock time for up to 10 s, since these reports are not driven by idling
        // the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (clicks().size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Sorted, because the three reports may arrive in any order.
        assertEquals(listOf("feed_ad", "feed_ad", "feed_impression_end"), clicks().map { it.text("click_context") }.sorted())
        assertTrue(clicks().any { it.text("clicked_target") == url.toString() })
        assertEquals("clicked", events.last())
        // Playing again restarts the countdown; the impression stays the first one.
        ad.setPlaying(true)
        tick(10)
        assertEquals(listOf("clicked", "tick4"), events.takeLast(2))
        assertEquals(1, events.count { it == "impression" })
        // Loaded again, the next ad fires its own impression and billing.
        ad.detach()
        ad.load()
        idleMainUntil(null, { "no second load" }) { events.count { it == "loaded" } == 2 }
        ad.attach(container)
        ad.setPlaying(true)
        tick(10)
        assertEquals(2, events.count { it == "impression" })
        assertEquals(2, server.requests("/win/").size)
        // destroy takes the ad's view out of the container.
        ad.destroy()
        assertEquals(0, container.childCount)
    }

    @Test
    fun aZipAdShowsItsBundleInAWebViewAndReportsTheBridgesClick() {
        // Creative type 5 makes the server answer with a zip bundle, shown in FeedAdH5View.
        server.creativeType = 5
        val ad = load()
        ad.attach(container)
        val h5 = container.getChildAt(0) as FeedAdH5View
        val web = shadowOf(h5.webView)
        // The WebView was pointed at the extracted index.html on disk.
        val index = Uri.parse(web.lastLoadedUrl)
        assertTrue(File(index.path!!).readText().contains("<h1>Ad</h1>"))
        // The page's part: it finishes loading (the bridge polyfill goes in), then its CTA calls
        // evmeto.click() and evmeto.open(url).
        web.webViewClient.onPageFinished(h5.webView, index.toString())
        assertTrue(web.lastEvaluatedJavascript.contains("messageHandlers"))
        playAndCount(ad)
        // The page's bridge is registered under the name "evmeto".
        val bridge = web.getJavascriptInterface("evmeto") as JsBridge
        bridge.click()
        bridge.open("https://shop.example/h5")
        tick(10)
        opened("https://shop.example/h5")
        assertEquals("clicked", events.last())
        assertEquals("feed_ad", json("/logging/click").text("click_context"))
    }

    @Test
    fun theBundleKeepsItsPageOpensLinksOutsideAndRefusesFilesOutsideIt() {
        server.creativeType = 5
        val ad = load()
        ad.attach(container)
        val h5 = container.getChildAt(0) as FeedAdH5View
        val web = shadowOf(h5.webView)
        val index = web.lastLoadedUrl
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The bundle's own index stays in the WebView (false), while an outside link is taken over
        // (true), reported as a click and opened outside.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(h5.webView, request(index)))
        // A link: one click reported, the link opened outside with its click_id.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(h5.webView, request("https://shop.example/link")))
        opened("https://shop.example/link")
        // Not playing, so no impression: only the load and the link's click.
        assertEquals(listOf("loaded", "clicked"), events)
        // A path that climbs out of the bundle is refused and the WebView keeps its page, while a
        // file inside the bundle loads.
        h5.loadBundleFile("../../outside.html")
        assertEquals(index, web.lastLoadedUrl)
        h5.loadBundleFile("style.css")
        assertTrue(web.lastLoadedUrl.endsWith("/style.css"))
    }

    @Test
    fun aZipWithoutIndexOrANoBidFailsTheLoadCleanly() {
        server.creativeType = 5
        // A zip with no index fails the load with this message, and the ad stays not ready.
        server.zipCreative = "no-index.zip"
        val ad = load()
        assertEquals(listOf("failed:Failed to download/extract feed ad zip"), events)
        assertFalse(ad.isReady)
        // Attaching an ad that failed to load adds no view.
        ad.attach(container)
        assertEquals(0, container.childCount)
        // The same helper, with a no-bid answer, ends in NoData.
        events.clear()
        server.noFill = true
        load()
        assertEquals(listOf("failed:NoData"), events)
    }
}
