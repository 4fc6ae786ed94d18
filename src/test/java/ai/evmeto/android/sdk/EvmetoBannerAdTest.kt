/*
 * Robolectric tests that drive EvmetoBannerAd against a local StubAdServer, inside a FrameLayout
 * set as the content of a live Activity, with a Player whose position and playing flag each test
 * sets by hand. Each test initializes the SDK against the server and records every listener
 * callback as a short tag in events. It then advances the main looper with tick so that the
 * banner's polling of the player and its animations run. Requests are checked by awaiting them on
 * the server by path prefix and parsing their JSON bodies. The order matters: a load must finish
 * before the player is paused inside a playback window, and the impression needs about one more
 * second of display.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdEventReporter
import ai.evmeto.ads.AdObject
import ai.evmeto.ads.AdType
import ai.evmeto.ads.AppInfo
import ai.evmeto.ads.BannerAdView
import ai.evmeto.ads.DeviceInfo
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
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
import org.robolectric.shadows.ShadowBuild

/** The banner: load, attach with a player, show in playback windows, impression, click, close. */
@RunWith(RobolectricTestRunner::class)
class EvmetoBannerAdTest {
    /**
     * Records every request the SDK sends, so assertions read them back by path; it is closed
     * after each test.
     */
    private val server = StubAdServer()
    /**
     * setup() takes the Activity to resumed; later pause/stop and start/resume act out leaving for
     * the browser and coming back.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * Set as the content view so that the banner is attached to a view in a live window.
     */
    private val container = FrameLayout(activity.get()).also { activity.get().setContentView(it) }
    private val player = Player()
    /**
     * Each callback appends one tag, so tests compare the callback order as a list, e.g.
     * "failed:NoData".
     */
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : EvmetoBannerAdListener {
        override fun onAdLoaded(ad: EvmetoBannerAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoBannerAd, error: Throwable) { events += "failed:${error.message}" }
        override fun onAdImpression(ad: EvmetoBannerAd) { events += "impression" }
        override fun onAdClicked(ad: EvmetoBannerAd) { events += "clicked" }
        override fun onAdClosed(ad: EvmetoBannerAd) { events += "closed" }
        override fun onBannerShown(ad: EvmetoBannerAd) { events += "shown" }
        override fun onBannerHidden(ad: EvmetoBannerAd) { events += "hidden" }
    }

    /**
     * The getters read the mutable fields on every call, so the banner's poll sees whatever the
     * test set last.
     */
    class Player(var position: Long = 0, var playing: Boolean = true) : EvmetoPlayerAdapter {
        override val currentPositionMs get() = position
        override val isPlaying get() = playing
    }

    @After
    fun close() = server.close()

    /**
     * The advertising id "adid-1" comes back in the bid request's device.adid and in the profile
     * update.
     */
    private fun initialize() = initializeSdk(server, advertisingId = "adid-1")

    /**
     * The failure message lists the events received so far, which shows how far the flow got.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) = idleMainUntil(null, { "$what did not happen; events: $events" }, condition)

    /** Lets the player state be polled (every 500 ms) and the animations run. */
    private fun tick(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits for a request whose path starts with prefix, then parses its body; jsonObject throws
     * if the body is not a JSON object.
     */
    private fun json(prefix: String) = Json.parseToJsonElement(server.await(prefix).body).jsonObject

    /**
     * Depth-first search in child order for a TextView with exactly this text; returns null if no
     * descendant matches.
     */
    private fun ViewGroup.find(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstNotNullOfOrNull {
        if (it is TextView && it.text == text) it else (it as? ViewGroup)?.find(text)
    }

    /** Loads, attaches, pauses inside the markup's window and waits for the impression. */
    private fun loadAndShow(): EvmetoBannerAd {
        initialize()
        val banner = EvmetoBannerAd("unit-1").apply { delegate = listener }
        // Attached before the load, unlike the test that attaches after loading; both orders must
        // work.
        banner.attach(container, player)
        banner.load()
        idleUntil("load") { "loaded" in events }
        assertTrue(banner.isReady)
        // Pausing at 10 000 ms puts the player inside the markup's window, which is the condition
        // for showing.
        player.playing = false
        player.position = 10_000
        // Two 600 ms ticks give the 500 ms poll at least one pass and leave time for the slide-in.
        tick(); tick()
        assertTrue(container.getChildAt(0) is BannerAdView)
        // 1 100 ms covers the one second at least half visible that an impression needs.
        tick(1_100)
        assertTrue("impression" in events)
        return banner
    }

    @Test
    fun bannerLoadsShowsWhilePausedInAWindowReportsAndCloses() {
        val banner = loadAndShow()
        // The 002/004 bid request, then the load reports and the impression's billing pixel,
        // profile update and show metrics.
        val bid = json("/bid")
        val imp = bid["imp"]!!.jsonArray[0].jsonObject
        assertEquals(320, imp["banner"]!!.jsonObject["w"]!!.jsonPrimitive.int)
        assertEquals("unit-1", imp["tagid"]!!.jsonPrimitive.content)
        assertEquals("banner", imp["ad_type"]!!.jsonPrimitive.content)
        assertEquals("adid-1", bid["device"]!!.jsonObject["adid"]!!.jsonPrimitive.content)
        assertEquals("unit-1", json("/logging/ad_load_request")["ad_unit_id"]!!.jsonPrimitive.content)
        // The server derives ids from the request id, so the bid id is "bid-" plus that id and the
        // response id is "response-" plus it.
        val bidId = "bid-" + bid["id"]!!.jsonPrimitive.content
        assertEquals("response-" + bid["id"]!!.jsonPrimitive.content,
            json("/logging/ad_load_received_valid_response")["response_id"]!!.jsonPrimitive.content)
        // This bid carries a billing URL, so billing goes to /win/<bid id>; compare the fallback
        // path in the half-open window test.
        val billing = json("/win/$bidId")
        assertEquals(bidId, billing["ad_object"]!!.jsonArray[0].jsonObject["bid_id"]!!.jsonPrimitive.content)
        assertEquals("adid-1", json("/user_profile/update")["adid"]!!.jsonPrimitive.content)
        assertEquals("unit-1", json("/logging/adsloading")["ad_unit_id"]!!.jsonPrimitive.content)
        assertEquals("bottom", banner.positionGravity)

        // The CTA: a click report, then the URL opened with a click_id; back from the browser, a
        // second report.
        container.find("Shop now")!!.performClick()
        // The CTA starts an activity; its data is the click-through URL with the click_id
        // appended.
        val opened = shadowOf(activity.get()).nextStartedActivity.data!!
        assertTrue(opened.toString().startsWith("https://shop.example/item?unit=unit-1&click_id="))
        // click_id is Base64-encoded JSON that holds the bid id and the campaign id.
        val clickId = Json.parseToJsonElement(String(Base64.decode(opened.getQueryParameter("click_id"), Base64.DEFAULT))).jsonObject
        assertEquals(bidId, clickId["bid_id"]!!.jsonPrimitive.content)
        assertEquals("campaign-unit-1", clickId["campaign_id"]!!.jsonPrimitive.content)
        // The first two reports are the click's context while paused and the CTA itself.
        idleUntil("cta report") { server.requests("/logging/click").size >= 2 }
        // Going through stop and back to resume produces the third report, whose click_context is
        // the opened URL.
        activity.pause().stop()
        activity.start().resume()
        idleUntil("click reports") { server.requests("/logging/click").size >= 3 }
        val clicks = server.requests("/logging/click").take(3).map { Json.parseToJsonElement(it.body).jsonObject }
        assertEquals(listOf("player_paused", "cta", opened.toString()), clicks.map { it["click_context"]!!.jsonPrimitive.content })
        assertEquals("others", clicks[1]["click_event"]!!.jsonPrimitive.content)

        // Play hides the banner (after its slide-out); a pause in the window shows it again.
        player.playing = true
        // The poll sees playback resume and the slide-out finishes, so the container ends up
        // empty.
        tick(); tick()
        assertEquals(0, container.childCount)
        player.playing = false
        tick(); tick()
        assertEquals(listOf("loaded", "shown", "impression", "clicked", "hidden", "shown"), events.take(6))

        // Close: a report, onAdClosed, hidden and detached.
        container.find("✕")!!.performClick()
        // Closing empties the container at once, with no tick needed.
        assertEquals(0, container.childCount)
        assertEquals("closed", events.last())
        idleUntil("close report") { server.requests("/logging/click").any { "close_button" in it.body } }
        // After a close the banner is detached, so a later resume must not fire onBannerHidden.
        player.playing = true
        tick(); tick()
        assertFalse("hidden" in events.drop(events.indexOf("closed")))
    }

    @Test
    fun loadIsRefusedBeforeInitializeAndOnUnsupportedDevices() {
        // Clears the static initialized flag through reflection, and the finally block restores it
        // so that later tests find the SDK initialized.
        val initialized = EvmetoSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        val was = initialized.getBoolean(null)
        initialized.setBoolean(null, false)
        try {
            EvmetoBannerAd("unit-1").apply { delegate = listener }.load()
            idleUntil("failure") { events.isNotEmpty() }
        } finally {
            initialized.setBoolean(null, was)
        }
        initialize()
        // A manufacturer the SDK rejects: load fails with "Unsupported device" even though the SDK
        // is initialized.
        ShadowBuild.setManufacturer("HUAWEI")
        EvmetoBannerAd("unit-1").apply { delegate = listener }.load()
        idleUntil("failure") { events.size == 2 }
        assertEquals(listOf("failed:InternalError: SDK not initialized", "failed:InternalError: Unsupported device"), events)
        // Neither refused load reached the network.
        assertTrue(server.requests("/bid").isEmpty())
    }

    @Test
    fun aNoBidAnswerEndsInTheFailureCallback() {
        initialize()
        // The server answers with no bid, which surfaces as NoData, and isReady stays false.
        server.noFill = true
        val banner = EvmetoBannerAd("unit-1").apply { delegate = listener }
        banner.load()
        idleUntil("failure") { events.isNotEmpty() }
        assertEquals(listOf("failed:NoData"), events)
        assertFalse(banner.isReady)
    }

    @Test
    fun showsOnlyInsideHalfOpenWindowsAndBillsAtTheFallbackUrlWithoutBurl() {
        initialize()
        // Without a billing URL in the bid, billing must go to /v1/billing?bidid=…&win=1 and never
        // to /win/.
        server.billingUrlInBid = false
        // Windows are "start,end" strings; the unparseable entry must be skipped without dropping
        // the valid windows around it.
        server.playbackWindows = listOf("0,1000", "not a window", "20000,30000")
        val banner = EvmetoBannerAd("unit-2").apply { delegate = listener; bidFloor = 0.5 }
        banner.load()
        idleUntil("load") { "loaded" in events }
        // Attached after the load: attach starts the playback loop.
        banner.attach(container, player)
        player.playing = false
        // Windows are half-open [start, end): 1 000 is the end of [0, 1000), 5 000 lies between
        // the windows, and 30 000 is the end of [20000, 30000), so none of them shows the banner.
        for (position in listOf(1_000L, 5_000L, 30_000L)) {
            player.position = position
            tick()
            assertEquals(0, container.childCount)
        }
        // 25 000 lies inside [20000, 30000), so the banner shows and counts its impression.
        player.position = 25_000
        tick(); tick(); tick(1_100)
        assertTrue("impression" in events)
        val bid = json("/bid")
        // The bidFloor of 0.5 set on the ad becomes imp.bidfloor in the request.
        assertEquals("0.5", bid["imp"]!!.jsonArray[0].jsonObject["bidfloor"]!!.jsonPrimitive.content)
        server.await("/v1/billing?bidid=bid-${bid["id"]!!.jsonPrimitive.content}&win=1")
        assertTrue(server.requests("/win/").isEmpty())
    }

    @Test
    fun theOlderReporterSendsEachReport() {
        initialize()
        val device = DeviceInfo("adid-1", "ua", "", "Android", "15", "model", "wifi")
        val app = AppInfo("bundle", "1.0")
        val adObject = AdObject("adm", "campaign-1", "advertiser-1", "group-1", 1L, AdType.BANNER)
        AdEventReporter.sendAdEvent(1.0, "unit-1", device, app, null, null)
        AdEventReporter.sendBidEvent(1.0, "bid-1", "unit-1", device, app, null, null)
        AdEventReporter.sendToUri(Uri.parse("${server.url}/win/bid-1"), device, app, adObject, null, null)
        AdEventReporter.sendAdShowMetrics(1.0, 2.0, 3.0, "unit-1", device, app, adObject, null, null)
        AdEventReporter.sendProfileUpdate("adid-1", adObject)
        AdEventReporter.sendBannerClick("bid-1", AdEventReporter.buildBidToken("bid-1", "campaign-1"), 3, "cta", "banner_ad", device, app, adObject)
        assertEquals("unit-1", json("/logging/ad_load_request")["ad_unit_id"]!!.jsonPrimitive.content)
        assertEquals("bid-1", json("/logging/ad_load_received_valid_response")["response_id"]!!.jsonPrimitive.content)
        assertEquals("campaign-1", json("/win/bid-1")["ad_object"]!!.jsonObject["campaign_id"]!!.jsonPrimitive.content)
        // A value of 2.0 comes back as "2000.0" in ad_creative_render_latency, so that argument is
        // scaled by 1000.
        assertEquals("2000.0", json("/logging/adsloading")["ad_creative_render_latency"]!!.jsonPrimitive.content)
        assertEquals("adid-1", json("/user_profile/update")["adid"]!!.jsonPrimitive.content)
        val click = json("/logging/click")
        assertEquals("campaign-1", click["ad_object"]!!.jsonObject["campaign_id"]!!.jsonPrimitive.content)
        // This token names the bid "bid", while the banner flow's click_id uses "bid_id".
        val token = Json.parseToJsonElement(String(Base64.decode(click["click_id"]!!.jsonPrimitive.content, Base64.DEFAULT))).jsonObject
        assertEquals("bid-1", token["bid"]!!.jsonPrimitive.content)
    }
}
