/*
 * The stand-in ad server's answer to the bid requests of the banner, feed, interstitial and
 * rewarded ads (imp.banner/feed/interstitial/rewarded).
 */
package ai.evmeto.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal object ClassicBids {
    /**
     * One seat with one bid for the request's first imp, in the format its ad_type (or its
     * banner/feed/interstitial/rewarded object) names. The bid carries both `bid_id` (004) and
     * `id` (002), `ext` with campaign, advertiser and ad group, a `burl` when
     * [StubAdServer.billingUrlInBid] is set, and `adm` in the shape the imp's format reads:
     * banner and feed get a JSON string of their markup, interstitial and rewarded a page URL
     * (the zip bundle, [StubAdServer.zipCreative], when [StubAdServer.creativeType] is 5). The
     * feed markup is an image card (product image and background), or with creativeType 5 a zip
     * (`material_type` "zip", `material_url` the zip bundle).
     */
    fun answer(server: StubAdServer, request: JsonObject, imp: JsonObject): MockResponse {
        val requestId = request["id"]?.jsonPrimitive?.content ?: "request"
        val impId = imp["id"]?.jsonPrimitive?.content ?: "1"
        val tagId = imp["tagid"]?.jsonPrimitive?.content ?: "unit"
        val bidId = "bid-$requestId"
        val floor = imp["bidfloor"]?.jsonPrimitive?.double ?: 0.0
        // ad_type names the format; without it, the imp's format object does.
        val format = imp["ad_type"]?.jsonPrimitive?.content
            ?: listOf("banner", "feed", "interstitial", "rewarded").firstOrNull { it in imp }
        val adm = when (format) {
            "banner" -> markup(server, tagId, banner = true)
            "feed" -> markup(server, tagId, banner = false)
            else -> if (server.creativeType == 5) server.creativeUrl(server.zipCreative) else server.creativeUrl("page.html")
        }
        return jsonResponse(buildJsonObject {
            put("id", requestId)
            put("response_id", "response-$requestId")
            putJsonArray("seatbid") {
                addJsonObject {
                    putJsonArray("bid") {
                        addJsonObject {
                            put("bid_id", bidId)
                            put("id", bidId)
                            put("impid", impId)
                            put("price", floor + 1.0)
                            put("adm", adm)
                            if (server.billingUrlInBid) put("burl", "${server.url}/win/$bidId")
                            putJsonObject("ext") {
                                put("campaign_id", "campaign-$tagId")
                                put("advertiser_id", "advertiser-1")
                                put("ad_group_id", "group-1")
                            }
                        }
                    }
                }
            }
        })
    }

    /** The banner (with [StubAdServer.playbackWindows]) or feed markup, as a JSON string. */
    private fun markup(server: StubAdServer, tagId: String, banner: Boolean): String = buildJsonObject {
        put("image_url", server.creativeUrl("image.png"))
        put("title", "Product for $tagId")
        put("price", "$9.99")
        put("original_price", "$19.99")
        put("cta_text", "Shop now")
        put("cta_url", "https://shop.example/item?unit=$tagId")
        if (banner) putJsonArray("playback_positions") { server.playbackWindows.forEach { add(it) } }
        else if (server.creativeType == 5) {
            put("material_type", "zip")
            put("material_url", server.creativeUrl(server.zipCreative))
        } else {
            put("material_type", "image")
            put("material_url", server.creativeUrl("image.png"))
        }
        put("position_gravity", "bottom")
        put("position_offset_y_dp", 8)
    }.toString()
}
