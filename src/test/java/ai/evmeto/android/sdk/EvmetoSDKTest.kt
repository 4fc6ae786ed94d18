/*
 * Checks the SDK's start-up and its context setters through the global EvmetoSDK object, against a
 * local StubAdServer that is closed after each test. Each test calls initialize through the shared
 * initializeSdk helper, which blocks until onComplete. It then reads the global state that call
 * leaves behind: the network monitor, the user agent, the root-check cache and the error reporter.
 * The context tests set the user, content and privacy contexts and read them back directly, or
 * through a bid request built by AdRequestFactory and parsed again as JSON, so the assertions use
 * the serialized field names.
 */
package ai.evmeto.android.sdk

import ai.evmeto.ads.AdRequestFactory
import ai.evmeto.ads.RootCheckState
import ai.evmeto.ads.ErrorReporter
import ai.evmeto.ads.NetworkMonitor
import ai.evmeto.ads.UserAgent
import ai.evmeto.ads.openrtb.BidRequest
import ai.evmeto.stub.StubAdServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (EvmetoSDK.initialize) and the user, content and privacy contexts. */
@RunWith(RobolectricTestRunner::class)
class EvmetoSDKTest {
    /**
     * A fresh server for each test instance; JUnit builds one instance per test method, so each
     * test gets its own request log.
     */
    private val server = StubAdServer()

    @After
    fun close() = server.close()

    /**
     * Defaults to the server's own URL; another endpoint only changes where later calls are sent.
     */
    private fun initialize(endpoint: String = server.url) = initializeSdk(server, endpoint)

    @Test
    fun initializeRunsEveryStepThenCompletes() {
        assertEquals(true, initialize())
        assertTrue(EvmetoSDK.isInitialized)
        assertEquals("1.1.6", EvmetoSDK.version)
        assertNotNull(NetworkMonitor.connectivityManager)
        assertNotNull(UserAgent.userAgent)
        // The root check completes away from the test thread, so the test polls its cache for up
        // to 10 s in 20 ms steps instead of asserting at once.
        val deadline = System.currentTimeMillis() + 10_000
        while (RootCheckState.cached == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNotNull("root check did not run", RootCheckState.cached)
        // The error reporter is installed: a report reaches {endpoint}/error.
        ErrorReporter.report("bid_error", "request", "bid endpoint returned 500", http = 500, adUnitId = "unit")
        // await blocks until the server has seen a request on that path and returns it, so the
        // JSON body of the report can be checked field by field.
        val report = Json.parseToJsonElement(server.await("/error").body).jsonObject
        assertEquals("bid_error", report["code"]!!.jsonPrimitive.content)
        assertEquals(500, report["http"]!!.jsonPrimitive.int)
        assertEquals("Android", report["device"]!!.jsonObject["os"]!!.jsonPrimitive.content)
    }

    @Test
    fun repeatCallKeepsServicesAndReplacesTheEndpointWithoutTrailingSlashes() {
        initialize()
        // The instance captured before the second initialize is compared by identity below: a
        // repeat call must not rebuild it.
        val monitor = NetworkMonitor.connectivityManager
        assertEquals(true, initialize("http://127.0.0.1:9/api//"))
        assertEquals("http://127.0.0.1:9/api", EvmetoSDK.endpoint)
        assertTrue(monitor === NetworkMonitor.connectivityManager)
    }

    @Test
    fun contextsReachTheBidRequest() {
        initialize()
        // The e-mail goes through helperHashEmail first; the hex string expected at
        // ext.hashed_email is what that helper returns for this address.
        EvmetoSDK.setUserContext(EvmetoUserContext(userId = "u1", hashedEmail = EvmetoSDK.helperHashEmail("user@example.com"),
            isPaidUser = true, age = 30, dramaWatchHistory = listOf(EvmetoDramaRecord("s1", 3, 5, "Drama"))))
        EvmetoSDK.setContentContext(EvmetoContentContext(seriesName = "Series", episodeNumber = 4, url = "https://c.example/1"))
        EvmetoSDK.updateContentContext(episodeUrl = "https://c.example/ep4")
        EvmetoSDK.setPrivacyContext(EvmetoPrivacyContext(userId = "u1", email = "user@example.com"))
        assertEquals("user@example.com", EvmetoSDK.privacyContext?.email)

        // Builds a bid with a floor of 0.0, a MID placement and only IMAGE allowed, then encodes
        // it and parses it back so the checks read the wire names.
        val request = AdRequestFactory.createBidRequest("unit", 0.0, Placement.MID, setOf(CreativeType.IMAGE), null, "ua", "")
        val body = Json.parseToJsonElement(Json.encodeToString(BidRequest.serializer(), request)).jsonObject
        val user = body["user"]!!.jsonObject
        assertEquals("u1", user["id"]!!.jsonPrimitive.content)
        val ext = user["ext"]!!.jsonObject
        assertEquals("b4c9a289323b21a01c3e940f150eb9b8c542587f1abfd8f0e1cc1ffc5e475514", ext["hashed_email"]!!.jsonPrimitive.content)
        // An age of 30 is expected to come out as age_range 3; the raw age itself is not checked.
        assertEquals(3, ext["age_range"]!!.jsonPrimitive.int)
        assertEquals("s1", ext["drama_watch_history"]!!.jsonArray[0].jsonObject["series_id"]!!.jsonPrimitive.content)
        val content = body["app"]!!.jsonObject["content"]!!.jsonObject
        assertEquals("Series", content["title"]!!.jsonPrimitive.content)
        assertEquals(4, content["episode"]!!.jsonPrimitive.int)
        // The later updateContentContext added episode_url and kept the title and episode that
        // were set before it.
        assertEquals("https://c.example/ep4", content["ext"]!!.jsonObject["episode_url"]!!.jsonPrimitive.content)
        // No floor: neither bidfloor nor its currency is sent.
        assertNull(body["imp"]!!.jsonArray[0].jsonObject["bidfloor"])
    }

    @Test
    fun partialUpdatesKeepTheOtherFields() {
        // This test does not call initialize; it checks that each partial update replaces only the
        // named field and keeps the rest, compared with equals.
        EvmetoSDK.setUserContext(EvmetoUserContext(userId = "u1", gender = "f", age = 30))
        EvmetoSDK.updateUserContext(age = 40)
        assertEquals(EvmetoUserContext(userId = "u1", gender = "f", age = 40), EvmetoSDK.userContext)
        EvmetoSDK.setContentContext(EvmetoContentContext(seriesName = "S", episodeNumber = 1))
        EvmetoSDK.updateContentContext(episodeNumber = 2)
        assertEquals(EvmetoContentContext(seriesName = "S", episodeNumber = 2), EvmetoSDK.contentContext)
    }
}
