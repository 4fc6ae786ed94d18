package ai.evmeto.ads

import kotlinx.serialization.Serializable

/**
 * Declares no properties, so it serializes as an empty JSON object.
 */
@Serializable(with = InterstitialSerializer::class)
class BaseClickMessage

/** The imp's interstitial object (002's class of this name is this one). */
typealias Interstitial = BaseClickMessage
