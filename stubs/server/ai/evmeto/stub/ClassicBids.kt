/*
 * The stand-in ad server's answer to the bid requests of the banner, feed, interstitial and
 * rewarded ads (imp.banner/feed/interstitial/rewarded).
 */
package ai.evmeto.stub

import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse

internal object ClassicBids {
    fun answer(server: StubAdServer, request: JsonObject, imp: JsonObject): MockResponse =
        MockResponse().setResponseCode(204)
}
