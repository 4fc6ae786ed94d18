/*
 * Robolectric tests that load interstitial and rewarded ads against a local StubAdServer, show
 * them from a plain Activity and follow the screen the SDK starts. Each test records listener
 * callbacks as short strings in events and compares them with whole expected lists, so both order
 * and count matter. Showing works in three steps: the test pops the Intent the host started,
 * builds that activity from it, then advances the main looper's clock to run countdowns and
 * timers. Outgoing traffic is checked by parsing the JSON bodies the server received. Each test
 * gets its own server and SDK setup through start, and close releases the server afterwards.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdObject
import ai.evmeto.ads.EvmetoJsBridge
import ai.evmeto.ads.WebViewBridge
import ai.evmeto.ads.WebViewEventListener
import ai.evmeto.android.sdk.Internal.EvmetoBrowserActivity
import ai.evmeto.android.sdk.Internal.EvmetoWebViewActivity
import ai.evmeto.android.sdk.Internal.host.EvmetoFullscreenAdActivity
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.lang.ref.WeakReference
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** Interstitial and rewarded ads on both paths (web view and native full screen), and the web view. */
@RunWith(RobolectricTestRunner::class)
class EvmetoFullscreenAdsTest {
    /**
     * JUnit creates a new instance for each test, so each test has a fresh server and its own
     * queue of received requests.
     */
    private val server = StubAdServer()
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Ordered log of callbacks. CopyOnWriteArrayList lets callbacks append from any thread while
     * the test or the idle-wait message reads it.
     */
    private val events = CopyOnWriteArrayList<String>()
    // The web screen holds its listeners weakly; the test keeps them alive until it ends.
    private val webListeners = mutableListOf<WebViewEventListener>()
    /**
     * Each callback appends a fixed tag; a load failure appends its message, so a no-fill answer
     * shows up as "failed:NoData".
     */
    private val interstitialListener = object : EvmetoInterstitialAdListener {
        override fun onAdLoaded(ad: EvmetoInterstitialAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoInterstitialAd, error: Throwable) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoInterstitialAd) { events += "shown" }
        override fun onAdClosed(ad: EvmetoInterstitialAd) { events += "closed" }
        override fun onAdClicked(ad: EvmetoInterstitialAd) { events += "clicked" }
    }
    /**
     * Uses the same tags as the interstitial listener, plus "reward:<amount> <type>", which the
     * tests expect as "reward:1 reward" and always just before "closed".
     */
    private val rewardedListener = object : EvmetoRewardedAdListener {
        override fun onAdLoaded(ad: EvmetoRewardedAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoRewardedAd, error: Throwable) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoRewardedAd) { events += "shown" }
        override fun onAdClosed(ad: EvmetoRewardedAd) { events += "closed" }
        override fun onAdClicked(ad: EvmetoRewardedAd) { events += "clicked" }
        override fun onUserEarnedReward(ad: EvmetoRewardedAd, reward: EvmetoReward) { events += "reward:${reward.amount} ${reward.type}" }
    }

    @Before
    fun start() {
        // The advertising id "adid-1" is what the first test later expects in /user_profile/update
        // and expects to be absent from the log.
        initializeSdk(server, advertisingId = "adid-1")
    }

    @After
    fun close() = server.close()

    /** Runs the main looper (and its clock) until [done]. */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), { "events=$events; received=${server.received.map { it.path }}" }, done)

    /**
     * Parses the body of the request server.await returns for this path prefix; a body that is not
     * a JSON object throws.
     */
    private fun json(prefix: String): JsonObject = Json.parseToJsonElement(server.await(prefix).body).jsonObject
    /**
     * The first impression of the bid request; a missing "imp" fails the test with a
     * NullPointerException.
     */
    private fun imp() = json("/bid")["imp"]!!.jsonArray[0].jsonObject
    /**
     * A bare Activity taken through setup(), used only as the host that ad.show starts screens
     * from.
     */
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Shows the ad from a host, starts the web-view activity it asks for and waits for its page. */
    private fun webScreen(show: (Activity) -> Unit): EvmetoWebViewActivity {
        val host = host()
        show(host)
        // nextStartedActivity pops the Intent the show call started, so its extras reach the web
        // screen built from it; if nothing was started, the build gets null.
        val screen = Robolectric.buildActivity(EvmetoWebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The shadow WebView records the URL it was asked to load without running it, so a
        // non-null value means the screen has started its page.
        idleUntil { shadowOf(screen.webView).lastLoadedUrl != null }
        return screen
    }

    /** Shows the ad from a host and starts the native full-screen activity it asks for, visible. */
    private fun nativeScreen(show: (Activity) -> Unit): EvmetoFullscreenAdActivity {
        val host = host()
        show(host)
        val screen = Robolectric.buildActivity(EvmetoFullscreenAdActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        // Calls dispatchAppVisibility(true) on the window's root through reflection, so code that
        // checks whether the window is shown sees the ad screen as visible.
        ReflectionHelpers.callInstanceMethod<Any>(screen.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        // Runs the work posted during setup, such as the first countdown text, before the test
        // reads the screen.
        main.idle()
        return screen
    }

    /** The native host's close pill: the first TextView over the creative. */
    private fun Activity.closePill() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().first() }

    /**
     * Flattens the view tree under the content view depth-first, each parent before its children.
     */
    private fun Activity.views(): List<View> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(findViewById(android.R.id.content)!!)
    }

    /**
     * A minimal main-frame GET with a user gesture and no redirect, passed to
     * shouldOverrideUrlLoading where the tests need one.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun interstitialWebPathLoadsShowsReportsClicksAndClosesFromThePage() {
        val ad = EvmetoInterstitialAd("inter-unit").apply { delegate = interstitialListener }
        ad.load()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertTrue(ad.isReady)
        // The impression must carry an "interstitial" object and also set ad_type to
        // "interstitial".
        assertTrue("interstitial" in imp() && imp()["ad_type"]!!.jsonPrimitive.content == "interstitial")
        // Only the first nine characters are compared, i.e. the fixed "response-" prefix, because
        // the rest of the id differs between runs.
        assertEquals("response-", json("/logging/ad_load_received_valid_response")["response_id"]!!.jsonPrimitive.content.take(9))

        val screen = webScreen { ad.show(it) }
        assertEquals(server.creativeUrl("page.html"), shadowOf(screen.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, screen.closeButton.visibility)
        assertEquals(listOf("loaded", "shown"), events)
        // Billing on the bid's burl, with the raw bid; the profile update with the advertising id.
        assertTrue(json("/win/bid-")["ad_object"]!!.jsonArray[0].jsonObject["bid_id"]!!.jsonPrimitive.content.startsWith("bid-"))
        assertEquals("adid-1", json("/user_profile/update")["adid"]!!.jsonPrimitive.content)

        // The page has loaded: the polyfill goes in and the show metrics go out.
        shadowOf(screen.webView).webViewClient.onPageFinished(screen.webView, server.creativeUrl("page.html"))
        assertTrue(shadowOf(screen.webView).lastEvaluatedJavascript.contains("window.evmeto.useCustomClose"))
        assertEquals("inter-unit", json("/logging/adsloading")["ad_unit_id"]!!.jsonPrimitive.content)

        // The object registered as "evmeto" is what page script would call; the test calls its
        // methods directly.
        val bridge = shadowOf(screen.webView).getJavascriptInterface("evmeto") as WebViewBridge
        bridge.click()
        assertEquals("interstitial_ad", json("/logging/click")["clicked_target"]!!.jsonPrimitive.content)
        // A link the page opens goes to the browser with the click id.
        bridge.open("https://shop.example/item")
        // The link is started from the ad screen, not from the host, so the test reads the
        // screen's started activities.
        val link = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!.startsWith("https://shop.example/item?click_id="))
        bridge.close()
        // The page's close finishes the screen and adds "closed" right away; "clicked" came from
        // bridge.click above.
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), events)
        // The close is logged as a second /logging/click request, which can arrive after the
        // assertions above, so the test waits for the count to reach 2.
        idleUntil { server.requests("/logging/click").size == 2 }
        assertEquals("close", Json.parseToJsonElement(server.requests("/logging/click")[1].body).jsonObject["click_event"]!!.jsonPrimitive.content)
        assertFalse(ad.isReady)
        // The bid request, with the advertising id, stays out of the log.
        assertFalse(ShadowLog.getLogs().any { "adid-1" in it.msg })
        // The closed ad loads again.
        ad.delegate = interstitialListener
        ad.load()
        // Four earlier callbacks plus the new "loaded" make five.
        idleUntil { events.size == 5 }
        assertEquals("loaded", events.last())
        assertTrue(ad.isReady)
    }

    @Test
    fun rewardedWebPathHidesTheCloseButtonBehindTheSafeguardAndRewardsOnClose() {
        // With no burl in the bid, the test below expects the SDK's own billing request instead.
        server.billingUrlInBid = false
        // The rewarded ad is itself the web screen's listener; adding it to webListeners keeps the
        // weakly held reference alive.
        val ad = EvmetoRewardedAd("rewarded-unit").apply { delegate = rewardedListener; webListeners += this }
        ad.load()
        idleUntil { events.isNotEmpty() }
        assertTrue("rewarded" in imp())
        val screen = webScreen { ad.show(it) }
        assertEquals(listOf("loaded", "shown"), events)
        // Without a burl, billing falls back to the SDK's billing URL for the bid.
        assertTrue(server.await("/v1/billing?bidid=bid-").path.endsWith("&win=1"))
        // Interactive: the creative closes itself; the ✕ appears only after the 90 s safeguard.
        assertEquals(View.GONE, screen.closeButton.visibility)
        // At 89 s the ✕ is still hidden, and 2 s later (91 s in all) it is shown, so the safeguard
        // fires between those two points.
        main.idleFor(Duration.ofSeconds(89))
        assertEquals(View.GONE, screen.closeButton.visibility)
        main.idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, screen.closeButton.visibility)
        screen.closeButton.performClick()
        // The reward is reported before "closed", because the closing click finishes the rewarded
        // view.
        assertEquals(listOf("loaded", "shown", "reward:1 reward", "closed"), events)
        // The close is reported with the ad's campaign.
        assertEquals("close_button", json("/logging/click")["clicked_target"]!!.jsonPrimitive.content)
    }

    @Test
    fun interstitialNativePathLoadsShowsCountsDownAndCloses() {
        server.creativeType = 1
        val ad = EvmetoInterstitialAd("native-unit", creativeTypes = setOf(CreativeType.IMAGE))
        ad.load(interstitialListener)
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val custom = imp()["custom"]!!.jsonObject
        // Interstitial requests carry format 2 in imp.custom; the rewarded test expects format 1.
        assertEquals(2, custom["format"]!!.jsonPrimitive.int)
        // The requested creative types are sent as a JSON array.
        assertEquals("[1]", custom["creative_type"].toString())
        val screen = nativeScreen { ad.show(it) }
        assertEquals(listOf("loaded", "shown"), events)
        assertEquals("skip in 5s", screen.closePill().text)
        // On screen for a second of wall clock: the impression, which ad_closed waits for.
        main.idleFor(Duration.ofMillis(200)); Thread.sleep(1_100); main.idleFor(Duration.ofSeconds(1))
        server.await("/track/imp")
        // Fifteen more seconds of looper time turn "skip in 5s" into the ✕.
        main.idleFor(Duration.ofSeconds(15))
        assertEquals("✕", screen.closePill().text)
        screen.closePill().performClick()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("loaded", "shown", "closed"), events)
        // The ad_closed event is awaited only after the impression has been tracked.
        server.await("/track/event?name=ad_closed&")
        // A shown and closed ad is no longer ready until it is loaded again.
        assertFalse(ad.isReady)
    }

    @Test
    fun rewardedNativePathRewardsWhenWatchedAndNotWhenClosedEarly() {
        server.creativeType = 1
        EvmetoRewardedAd("native-rewarded").also { ad ->
            ad.load(rewardedListener)
            idleUntil { events.isNotEmpty() }
            assertEquals(1, imp()["custom"]!!.jsonObject["format"]!!.jsonPrimitive.int)
            val screen = nativeScreen { ad.show(it) }
            // Fifteen seconds on screen is enough for the reward, so closing afterwards still pays
            // out.
            main.idleFor(Duration.ofSeconds(15))
            screen.closePill().performClick()
        }
        assertEquals(listOf("loaded", "shown", "reward:1 reward", "closed"), events)
        server.await("/track/event?name=reward&")

        // Without view durations in the markup a rewarded ad counts down 90 s; an H5 creative
        // that closes itself before then earns nothing.
        events.clear()
        server.creativeType = 3
        server.viewDurations = false
        EvmetoRewardedAd("native-rewarded").also { ad ->
            ad.load(rewardedListener)
            idleUntil { events.isNotEmpty() }
            val screen = nativeScreen { ad.show(it) }
            // With no durations in the markup, the pill starts from 90 s.
            assertEquals("90s", screen.closePill().text)
            // Sixty seconds is less than the 90 s countdown, so the following close comes early.
            main.idleFor(Duration.ofSeconds(60))
            val web = screen.views().filterIsInstance<WebView>().single()
            (shadowOf(web).getJavascriptInterface("evmeto") as EvmetoJsBridge).close()
            // The close is handled through the looper, so the test idles before checking
            // isFinishing.
            main.idle()
            assertTrue(screen.isFinishing)
        }
        assertEquals(listOf("loaded", "shown", "closed"), events)

        // A video whose cached file is gone by show time fails to render: its ✕ earns nothing.
        events.clear()
        server.creativeType = 2
        EvmetoRewardedAd("native-rewarded").also { ad ->
            ad.load(rewardedListener)
            idleUntil { events.isNotEmpty() }
            // The cache is deleted after the load but before show, so the creative's file is gone
            // when the screen tries to play it.
            File(RuntimeEnvironment.getApplication().cacheDir, "evmeto_video_cache").deleteRecursively()
            val screen = nativeScreen { ad.show(it) }
            // A creative that failed to render offers the ✕ at once, with no countdown.
            assertEquals("✕", screen.closePill().text)
            screen.closePill().performClick()
        }
        assertEquals(listOf("loaded", "shown", "closed"), events)
    }

    @Test
    fun showBeforeLoadOrAfterNoFillFailsCleanly() {
        val host = host()
        val interstitial = EvmetoInterstitialAd("unit").apply { delegate = interstitialListener }
        val rewarded = EvmetoRewardedAd("unit").apply { delegate = rewardedListener }
        // Neither ad has loaded, so show must start no activity and fire no callback.
        interstitial.show(host)
        rewarded.show(host)
        assertNull(shadowOf(host).nextStartedActivity)
        assertFalse(interstitial.isReady || rewarded.isReady)

        server.noFill = true
        interstitial.load()
        // The interstitial reports through the delegate set above; the rewarded ad gets its
        // listener as a load argument.
        rewarded.load(rewardedListener)
        idleUntil { events.size == 2 }
        assertEquals(listOf("failed:NoData", "failed:NoData"), events)
        interstitial.show(host)
        rewarded.show(host)
        assertNull(shadowOf(host).nextStartedActivity)
        // Still two events: show after a failed load adds no callback and starts nothing.
        assertEquals(2, events.size)
    }

    @Test
    fun webViewUnzipsBundlesCountsDownSwallowsBackAndServesTheBridge() {
        val seen = CopyOnWriteArrayList<String>()
        // The key "s1" matches the session_id extra below, which is how the screen finds this
        // listener.
        EvmetoWebViewActivity.listeners["s1"] = WeakReference(object : WebViewEventListener {
            override fun onWebViewShown(activity: EvmetoWebViewActivity) { seen += "shown" }
            override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?, event: String?, url: String?) { seen += "clicked" }
            override fun onWebViewClosed(activity: EvmetoWebViewActivity) { seen += "closed" }
            override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) { seen += "loaded" }
        }.also { webListeners += it })
        // countdown_duration is put as a Long (3L); the countdown test below waits exactly 3 s for
        // it.
        val intent = Intent(RuntimeEnvironment.getApplication(), EvmetoWebViewActivity::class.java)
            .putExtra("session_id", "s1").putExtra("ad_url", server.creativeUrl("bundle.zip")).putExtra("bid_id", "b1")
            .putExtra("ad_object_json", Json.encodeToString(AdObject.serializer(), AdObject("u", "c1", "a1", "g1", 1)))
            .putExtra("close_button_behavior", "countdown").putExtra("countdown_duration", 3L).putExtra("use_default_browser", false)
        val screen = Robolectric.buildActivity(EvmetoWebViewActivity::class.java, intent).setup().get()
        val web = screen.webView
        // The zip bundle is unpacked and its index.html loaded, so the wait checks the URL's
        // suffix.
        idleUntil { shadowOf(web).lastLoadedUrl?.endsWith("/index.html") == true }
        // Only "shown" so far: "loaded" would need onPageFinished, which this test never calls.
        assertEquals(listOf("shown"), seen)

        // COUNTDOWN: the ✕ appears once the countdown has run out; back presses are swallowed.
        assertEquals(View.GONE, screen.closeButton.visibility)
        main.idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, screen.closeButton.visibility)
        // Under the countdown behaviour a back press does not finish the screen, even once the ✕
        // is showing.
        screen.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isFinishing)

        val bridge = shadowOf(web).getJavascriptInterface("evmeto") as WebViewBridge
        // A custom close from the page hides the ✕ again, even after the countdown has run out.
        bridge.useCustomClose(true)
        assertEquals(View.GONE, screen.closeButton.visibility)
        // Local files load only from inside the bundle.
        bridge.loadLocalFile("style.css")
        assertTrue(shadowOf(web).lastLoadedUrl!!.endsWith("/style.css"))
        // A path that climbs out of the bundle is ignored, so the last loaded URL is still
        // style.css.
        bridge.loadLocalFile("../../outside.html")
        assertTrue(shadowOf(web).lastLoadedUrl!!.endsWith("/style.css"))
        // Interaction logs go to trusted hosts only, with the ad's ids added.
        bridge.logInteractionToServer("${server.url}/interaction", "{\"step\":2}")
        val logged = json("/interaction")
        // A JSON number prints without quotes, so the value 2 reads as "2".
        assertEquals("2", logged["step"].toString())
        assertEquals("b1", logged["bid_id"]!!.jsonPrimitive.content)
        assertTrue("click_id" in logged)
    }

    @Test
    fun aPageLinkIsAClickAndOpensInTheInAppBrowser() {
        val seen = CopyOnWriteArrayList<String>()
        EvmetoWebViewActivity.listeners["s2"] = WeakReference(object : WebViewEventListener {
            override fun onWebViewShown(activity: EvmetoWebViewActivity) {}
            override fun onWebViewClicked(activity: EvmetoWebViewActivity, clickId: String?, event: String?, url: String?) { seen += "clicked:$clickId" }
            override fun onWebViewClosed(activity: EvmetoWebViewActivity) {}
            override fun onWebViewFinishedLoad(activity: EvmetoWebViewActivity) {}
        }.also { webListeners += it })
        val intent = Intent(RuntimeEnvironment.getApplication(), EvmetoWebViewActivity::class.java)
            .putExtra("session_id", "s2").putExtra("ad_url", server.creativeUrl("page.html")).putExtra("bid_id", "b2")
            .putExtra("ad_object_json", Json.encodeToString(AdObject.serializer(), AdObject("u", "c2", "a2", "g2", 1)))
            .putExtra("use_default_browser", false)
        val screen = Robolectric.buildActivity(EvmetoWebViewActivity::class.java, intent).setup().get()
        idleUntil { shadowOf(screen.webView).lastLoadedUrl != null }
        val client = shadowOf(screen.webView).webViewClient
        // false lets the WebView load the local file itself; the https link returns true and is
        // reported as a click.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, request("file:///local.html")))
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, request("https://shop.example/item")))
        // single() also checks that exactly one click was reported.
        val clickId = seen.single().removePrefix("clicked:")
        // No browser here offers Custom Tabs, so the SDK's own browser opens the link.
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(EvmetoBrowserActivity::class.java.name, opened.component!!.className)
        // The opened URL is the link with the reported click id appended as a click_id query
        // parameter.
        assertEquals("https://shop.example/item?click_id=$clickId", opened.dataString)

        // Building the browser from the started Intent makes it load that Intent's data URL.
        val browser = Robolectric.buildActivity(EvmetoBrowserActivity::class.java, opened).setup().get()
        assertEquals(opened.dataString, shadowOf(browser.webView).lastLoadedUrl)
        // The chrome client's title callback is what fills the browser's title bar.
        shadowOf(browser.webView).webChromeClient!!.onReceivedTitle(browser.webView, "Shop")
        assertEquals("Shop", browser.titleView.text)
        // Other schemes leave for the app that handles them.
        assertTrue(shadowOf(browser.webView).webViewClient.shouldOverrideUrlLoading(browser.webView, request("market://details?id=x")))
        assertEquals("market://details?id=x", shadowOf(browser).nextStartedActivity.dataString)
        // The browser's only ImageView is its close control; clicking it finishes the browser.
        browser.views().filterIsInstance<ImageView>().single().performClick()
        assertTrue(browser.isFinishing)
    }
}
