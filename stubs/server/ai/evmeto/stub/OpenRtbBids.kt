/*
 * The stand-in ad server's answer to the OpenRTB bid requests of the placement engine
 * (imp.custom: format, creative_type). Built from the request: its ids, the placement format, a
 * creative type among the allowed ones; adm is a JSON object in the markup shape the SDK reads,
 * with the creative files and the tracking URLs on this server, which keeps the calls it gets.
 */
package ai.evmeto.stub

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal object OpenRtbBids {
    /** Named events the markup asks the SDK to track, each with the macros it fills. */
    val EVENTS = listOf(
        "ad_loaded", "ad_closed", "ad_skip", "reward", "video_start", "video_q25", "video_q50",
        "video_q75", "video_complete", "video_mute", "video_unmute", "video_page_pause", "video_page_resume",
    )

    /** The seconds before skip unlocks and the countdown length the markup asks for. */
    const val MIN_VIEW = 5
    const val MAX_VIEW = 15

    fun answer(server: StubAdServer, request: JsonObject, imp: JsonObject): MockResponse {
        val custom = imp["custom"]!!.jsonObject
        val allowed = custom["creative_type"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty()
        // The setting picks the type when the request allows it (no list allows every type);
        // without a setting the first allowed type is used, or an image.
        val type = server.creativeType?.takeIf { allowed.isEmpty() || it in allowed }
            ?: if (server.creativeType == null) allowed.firstOrNull() ?: 1 else null
        if (type == null) return MockResponse().setResponseCode(204)
        val bidId = "bid-" + UUID.randomUUID()
        val track = "${server.url}/track"
        val adm = buildJsonObject {
            put("creative_type", type)
            putJsonObject("asset") {
                when (type) {
                    1 -> put("creative_url", server.creativeUrl("image.png"))
                    2 -> put("creative_url", server.creativeUrl("video.mp4"))
                    3 -> put("creative_url", server.creativeUrl("page.html"))
                    5 -> put("creative_url", server.creativeUrl("bundle.zip"))
                    6 -> {
                        put("title", "Stand-in app")
                        put("description", "A card built from the stand-in's answer")
                        put("price", "$1.99")
                        put("original_price", "$3.99")
                        put("rate_points", 4.5)
                        put("rate_desc", "4.5 (1k)")
                        put("image_url", server.creativeUrl("image.png"))
                        put("background_material_url", server.creativeUrl("image.png"))
                        put("background_material_type", "image")
                    }
                }
            }
            putJsonObject("product") {
                put("product_name", "Stand-in app")
                put("icon_url", server.creativeUrl("image.png"))
            }
            put("cta_text", "Install")
            if (server.viewDurations) {
                put("min_view_duration", MIN_VIEW)
                put("max_view_duration", MAX_VIEW)
            }
            // The story placement (format 7) needs a playback time, which the adPlaybackTime setting
            // picks: -1 shows the ad at the episode's end, a positive value at that offset (ms).
            if (custom["format"]?.jsonPrimitive?.intOrNull == 7) server.adPlaybackTime?.let { put("ad_playback_time", it) }
            put("imptrack", "$track/imp?bid=$bidId&ts={timestamp}")
            put("clicktrack", "$track/click?bid=$bidId")
            putJsonObject("eventtrack") {
                for (event in EVENTS) put(
                    event,
                    "$track/event?name=$event&bid=$bidId&ts={timestamp}&view_time={view_time}" +
                        "&duration={duration}&load_time={load_time}&asset_size={asset_size}",
                )
            }
        }
        val price = (imp["bidfloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0).coerceAtLeast(1.0)
        return jsonResponse(buildJsonObject {
            put("id", request["id"]!!.jsonPrimitive.content)
            putJsonArray("seatbid") {
                add(buildJsonObject {
                    put("seat", "stand-in")
                    put("bid", buildJsonArray {
                        add(buildJsonObject {
                            put("id", bidId)
                            put("impid", imp["id"]!!.jsonPrimitive.content)
                            put("price", price)
                            put("crid", "creative-$type")
                            put("adm", adm)
                        })
                    })
                })
            }
            put("cur", "USD")
        })
    }
}
