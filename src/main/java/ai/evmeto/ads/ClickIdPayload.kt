/*
 * Holds a click record of bid id, campaign id and a Long timestamp, with an object that delegates
 * to its generated serializer.
 */
package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name stays the same if the class is renamed.
 */
@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.EvmetoLoggerToBiddingServer.ClickIdPayload")
data class ClickIdPayload (
    val bid_id: String,
    val campaign_id: String,
    val ts: Long,
)

/** The Java companion's name for the serializer of [ClickIdPayload]. */
internal object ClickIdPayloadSerializer : KSerializer<ClickIdPayload> by ClickIdPayload.serializer()
