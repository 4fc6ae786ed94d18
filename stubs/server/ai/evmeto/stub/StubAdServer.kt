/*
 * Stand-in for the Evmeto ad server (not the real one, which is not rebuilt here). It serves on
 * 127.0.0.1 through okhttp's mockwebserver, answers what the SDK asks, built from each request,
 * and keeps every request it receives, so a test or the example can read what the SDK sent.
 */
package ai.evmeto.stub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubAdServer : AutoCloseable {
    /** A request as the server received it: method, path with query, and body. */
    data class Received(val method: String, val path: String, val body: String)

    private val server = MockWebServer()
    private val log = CopyOnWriteArrayList<Received>()

    /** The SDK's endpoint: the server's base URL. */
    val url: String

    /** Answer every bid request with no bid. */
    @Volatile var noFill = false

    /**
     * The creative type to answer with, among those the request allows (OpenRTB codes:
     * 1 image, 2 video, 3 H5 page, 5 H5 zip, 6 custom card); null takes the first allowed.
     */
    @Volatile var creativeType: Int? = null

    /** Story answers (format 7): adm.ad_playback_time in ms (-1 end-roll); null leaves it out. */
    @Volatile var adPlaybackTime: Long? = -1
    /** OpenRTB answers: give the markup its view durations (min_view_duration, max_view_duration). */
    @Volatile var viewDurations = true

    /** Classic answers (banner, feed, interstitial, rewarded): give the bid its own billing URL (`burl`, on /win/). */
    @Volatile var billingUrlInBid = true

    /** Classic zip answers (creativeType 5: feed, interstitial, rewarded): the zip file served, such as "no-index.zip". */
    @Volatile var zipCreative = "bundle.zip"

    /** Classic banner answers: the markup's playback windows ("startMs,endMs"). */
    @Volatile var playbackWindows: List<String> = listOf("5000,60000")

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val received = Received(request.method.orEmpty(), request.path.orEmpty(), request.body.readUtf8())
                log += received
                return answer(received)
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        url = server.url("/").toString().trimEnd('/')
    }

    /** Every request received so far, in order. */
    val received: List<Received> get() = log.toList()

    /** The requests whose path starts with [prefix]. */
    fun requests(prefix: String): List<Received> = log.filter { it.path.startsWith(prefix) }

    /** Waits up to [seconds] for a request whose path starts with [prefix]. */
    fun await(prefix: String, seconds: Long = 10): Received {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            requests(prefix).firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request to $prefix; received: ${log.map { it.path }}")
    }

    /** The URL of a creative file this server holds (see [Creatives]). */
    fun creativeUrl(name: String) = "$url/creatives/$name"

    private fun answer(request: Received): MockResponse {
        val path = request.path.substringBefore('?')
        return when {
            path == "/bid" && request.method == "POST" -> {
                val bidRequest = Json.parseToJsonElement(request.body).jsonObject
                val imp = bidRequest["imp"]!!.jsonArray[0].jsonObject
                // The OpenRTB placements send imp.custom; the banner, feed, interstitial and
                // rewarded ads send imp.banner/feed/interstitial/rewarded.
                if (noFill) MockResponse().setResponseCode(204)
                else if ("custom" in imp) OpenRtbBids.answer(this, bidRequest, imp)
                else ClassicBids.answer(this, bidRequest, imp)
            }
            path.startsWith("/creatives/") -> Creatives.serve(path.removePrefix("/creatives/"))
            else -> MockResponse().setResponseCode(204)
        }
    }

    override fun close() = server.shutdown()
}

/** Builds a JSON response. */
internal fun jsonResponse(body: JsonObject): MockResponse =
    MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
