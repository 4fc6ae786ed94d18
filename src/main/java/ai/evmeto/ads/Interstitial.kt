/*
 * Declares Interstitial, an empty class encoded and decoded by InterstitialSerializer.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable

@Serializable(with = InterstitialSerializer::class)
class Interstitial
