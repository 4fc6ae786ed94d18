package ai.evmeto.android.sdk.Internal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Every `seatbid[*].bid[*]` of a bid response, as raw JSON, in the order in which the bids are
 * flattened from the decoded response, so that index i is the i-th bid's own JSON (null bids are skipped on both sides).
 */
internal fun extractRawBidsFlat(root: JsonElement): List<JsonElement> =
    ((root as? JsonObject)?.get("seatbid") as? JsonArray).orEmpty()
        .flatMap { seat -> ((seat as? JsonObject)?.get("bid") as? JsonArray).orEmpty().filter { it !is JsonNull } }

/** The same, called on the response. */
@JvmName("extractRawBidsFlatOf")
internal fun JsonElement.extractRawBidsFlat(): List<JsonElement> = extractRawBidsFlat(this)
