/*
 * Declares Rewarded, a class with no properties serialized through RewardedSerializer; the
 * companion's writeSelf writes nothing.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = RewardedSerializer::class)
class Rewarded {
    companion object {
        /** There are no elements to write. */
        internal fun writeSelf(self: Rewarded, output: CompositeEncoder, desc: SerialDescriptor) {}
    }
}
