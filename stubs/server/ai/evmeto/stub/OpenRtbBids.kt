/*
 * The stand-in ad server's answer to the OpenRTB bid requests of the placement engine.
 */
package ai.evmeto.stub

import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse

internal object OpenRtbBids {
    fun answer(server: StubAdServer, request: JsonObject, imp: JsonObject): MockResponse =
        MockResponse().setResponseCode(204)
}
