package ai.evmeto.android.sdk

import ai.evmeto.ads.ActiveStoryChainRegistry
import ai.evmeto.ads.BlankableOverlay
import ai.evmeto.ads.StoryAdChain
import ai.evmeto.stub.StubAdServer
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Story (insert) ads on a bridge host and on an ExoPlayer, against the stand-in, and the rules of the chain. */
@RunWith(RobolectricTestRunner::class)
class EvmetoInsertAdTest {
    private val server = StubAdServer()
    private val main get() = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()
    private val calls = mutableListOf<String>()
    private lateinit var container: FrameLayout
    private lateinit var screen: ActivityController<Activity>
    private val ads = mutableListOf<EvmetoInsertAd>()
    private val listener = object : EvmetoInsertAdListener {
        override fun onAdLoaded(ad: EvmetoInsertAd) { events += "loaded" }
        override fun onAdFailedToLoad(ad: EvmetoInsertAd, error: EvmetoError) { events += "failed:${error.message}" }
        override fun onAdShown(ad: EvmetoInsertAd) { events += "shown" }
        override fun onAdClosed(ad: EvmetoInsertAd) { events += "closed" }
        override fun onChainFinished(ad: EvmetoInsertAd) { events += "finished" }
    }
    /** The host player's side of the bridge: records what the ad asks of it. */
    private val commands = object : EvmetoStoryPlayerCommands {
        override fun armAt(positionMs: Long) { calls += "armAt:$positionMs" }
        override fun cancelArm() { calls += "cancelArm" }
        override fun pause() { calls += "pause" }
        override fun play() { calls += "play" }
        override fun seekTo(positionMs: Long) { calls += "seekTo:$positionMs" }
    }

    @Before
    fun start() {
        initializeSdk(server)
        server.creativeType = 1
        screen = Robolectric.buildActivity(Activity::class.java).setup().visible()
        val activity = screen.get()
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        container = FrameLayout(activity).also { activity.setContentView(it) }
    }

    @After
    fun close() { ads.forEach { it.destroy() }; server.close() }

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(100), { "events=$events calls=$calls" }, done)

    private fun bids(): List<JsonObject> = server.requests("/bid").map { Json.parseToJsonElement(it.body).jsonObject }

    /** The chrome's close pill over the shown ad. */
    private fun pill() = (container.getChildAt(0) as BlankableOverlay).let { o -> (0 until o.childCount).map { o.getChildAt(it) } }
        .filterIsInstance<TextView>().single()

    private fun insert(episode: Int = 3) = EvmetoInsertAd("story-unit", episode, "https://host.example/ep$episode.m3u8").also { ads += it }

    /** Attaches [ad] to a bridge whose host stands at 10 s, and activates it. */
    private fun attachBridge(ad: EvmetoInsertAd = insert()) =
        EvmetoStoryPlayerBridge(commands).also { ad.attach(it, container, listener); it.reportPosition(10_000, true); ad.setActive(true) }

    @Test
    fun bridgeHostIsPausedForTheAdAtItsPlaybackTimeAndResumedAfterTheSkip() {
        server.adPlaybackTime = 30_000
        val bridge = attachBridge()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val request = bids().single()
        assertEquals("7", request["imp"]!!.jsonArray[0].jsonObject["custom"]!!.jsonObject["format"].toString())
        val content = request["app"]!!.jsonObject["content"]!!.jsonObject
        assertEquals("3", content["episode"].toString())
        assertTrue(content["ext"]!!.jsonObject["current_playback_time"]!!.jsonPrimitive.long in 10_000..11_500)
        assertEquals("https://host.example/ep3.m3u8", content["ext"]!!.jsonObject["episode_url"]!!.jsonPrimitive.content)
        // The host is armed a little ahead of the target; its reports come from its own thread and
        // the one that crosses the target presents the ad.
        assertEquals(listOf("armAt:29920"), calls)
        thread { bridge.reportPosition(29_500, true) }.join()
        main.idleFor(Duration.ofMillis(600))
        assertEquals(listOf("loaded"), events)
        thread { bridge.reportPosition(30_050, true) }.join()
        main.idleFor(Duration.ofMillis(300))
        assertEquals(listOf("loaded", "shown"), events)
        assertEquals("pause", calls.last())
        // Locked under the ad: a host that plays on is paused and put back.
        bridge.reportPosition(31_000, true)
        assertEquals(listOf("pause", "seekTo:30050"), calls.takeLast(2))
        assertEquals("skip in 5s", pill().text)
        main.idleFor(Duration.ofMillis(200)); Thread.sleep(1_100); main.idleFor(Duration.ofSeconds(5))
        server.await("/track/imp")
        assertEquals("skip", pill().text)
        pill().performClick()
        assertEquals(listOf("loaded", "shown", "closed"), events)
        assertEquals("play", calls.last())
        assertEquals(0, container.childCount)
        server.await("/track/event?name=ad_skip&")
        // The chain asks for the next ad at the position the host was held at.
        idleUntil { bids().size == 2 }
        assertTrue(bids()[1]["app"]!!.jsonObject["content"]!!.jsonObject["ext"]!!.jsonObject["current_playback_time"]!!.jsonPrimitive.long in 30_050..31_550)
    }

    @Test
    fun exoPlayerHostIsPausedAtTheArmedPositionAndResumedAfterTheClose() {
        server.adPlaybackTime = 5_000
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        player.setMediaItem(MediaItem.fromUri("https://host.example/ep1.mp4"))
        player.play()
        val ad = insert(1)
        ad.attach(player, container, listener)
        ad.setActive(true)
        idleUntil { events.isNotEmpty() }
        // The trigger's player message stands 60 ms ahead of the target; the player decodes nothing
        // here, so the test delivers the message as the player would.
        val chain = ReflectionHelpers.getField<StoryAdChain>(ad, "session")
        val message = ReflectionHelpers.getField<PlayerMessage>(ReflectionHelpers.getField(chain, "trigger"), "pendingMessage")
        assertEquals(4_940, message.positionMs)
        message.target.handleMessage(message.type, message.payload)
        main.idleFor(Duration.ofMillis(300))
        assertEquals(listOf("loaded", "shown"), events)
        assertFalse(player.playWhenReady)
        // The countdown stands still while the host activity is stopped.
        screen.pause().stop()
        main.idleFor(Duration.ofSeconds(20))
        assertEquals("skip in 5s", pill().text)
        screen.start().resume()
        main.idleFor(Duration.ofSeconds(16))
        assertEquals("✕", pill().text)
        pill().performClick()
        assertEquals(listOf("loaded", "shown", "closed"), events)
        assertTrue(player.playWhenReady)
        idleUntil { bids().size == 2 }
        player.release()
    }

    @Test
    fun anAnswerWithoutAdPlaybackTimeFailsTheSlotCleanly() {
        server.adPlaybackTime = null
        attachBridge()
        idleUntil { events.isNotEmpty() }
        main.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("failed:NoData", "finished"), events)
        assertEquals(1, bids().size)
        assertEquals(0, container.childCount)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun anEndRollWaitsForTheEpisodeEndAndLeavesTheHostPaused() {
        val bridge = attachBridge()
        idleUntil { events.isNotEmpty() }
        assertTrue(calls.isEmpty())
        thread { bridge.reportEnded() }.join()
        main.idleFor(Duration.ofSeconds(16))
        assertEquals(listOf("loaded", "shown"), events)
        pill().performClick()
        main.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("loaded", "shown", "closed", "finished"), events)
        assertEquals(listOf("pause"), calls)
        assertEquals(1, bids().size)
    }

    @Test
    fun aSeekOverTheTargetDropsTheSlotAndThreeStaleSlotsEndTheChain() {
        server.adPlaybackTime = 30_000
        val bridge = attachBridge()
        idleUntil { events.isNotEmpty() }
        // A report that runs further than the clock allows is a seek over the target: the slot is
        // dropped unseen, and the host's late arm is ignored.
        bridge.reportPosition(40_000, true)
        assertEquals(0, container.childCount)
        bridge.reportTargetReached()
        // The next answers' 30 s now lie behind the host: each is stale, and the third ends the chain.
        idleUntil { "finished" in events }
        assertEquals(4, bids().size)
        assertEquals(listOf("armAt:29920", "cancelArm"), calls)
        assertFalse("shown" in events)
    }

    @Test
    fun oneChainIsActiveOneStandsByAndAThirdEvictsTheOldest() {
        server.adPlaybackTime = 30_000
        val (a, b, c) = listOf(1, 2, 3).map { insert(it) }
        val bridgeA = attachBridge(a)
        idleUntil { events.isNotEmpty() }
        val chain = { ad: EvmetoInsertAd -> ReflectionHelpers.getField<StoryAdChain>(ad, "session") }
        val registry = { listOf(ActiveStoryChainRegistry.active, ActiveStoryChainRegistry.standby) }
        attachBridge(b)
        assertEquals(listOf(chain(b), chain(a)), registry())
        // Standing by, A stops watching its host and holds its armed slot; in front again, it re-arms it.
        assertFalse(bridgeA.trigger.attached)
        a.setActive(true)
        assertEquals(listOf(chain(a), chain(b)), registry())
        b.setActive(true)
        assertEquals(listOf("armAt:29920", "cancelArm", "armAt:29920", "cancelArm"), calls)
        // A third chain evicts the one that stands by, and its held slot is dropped.
        attachBridge(c)
        assertEquals(listOf(chain(c), chain(b)), registry())
        assertEquals(null, chain(a).pendingAd)
    }
}
