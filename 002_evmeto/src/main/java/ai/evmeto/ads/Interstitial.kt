/*
 * Serializable class with a fixed serial name and no fields.
 */
package ai.evmeto.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai.evmeto.android.sdk.Internal.Interstitial")
internal class Interstitial
