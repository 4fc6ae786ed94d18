package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * The reporter's click-id payload, built by [AdEventReporter.buildBidToken]: bid id, campaign id and the
 * time in epoch seconds, under short keys (the banner's own click ids use
 * [ClickIdPayload]).
 */
@Serializable
internal data class BidTokenPayload(val bid: String, val camp: String, val exp: Long)
