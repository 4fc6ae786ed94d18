package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ad_object stays raw JSON, so any ad shape is carried through unchanged.
 */
@Serializable
internal data class BillingPixelRequest(
  val device: DeviceInfo,
  val app: AppInfo,
  val ad_object: JsonElement,
  val user: User?,
  val content: Content?,
)
