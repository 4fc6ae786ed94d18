package ai.evmeto.ads

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * For the decoding constructors of the banner, feed, interstitial and rewarded wire classes:
 * throws MissingFieldException naming every element whose bit is set in [required] but not in
 * [seen].
 */
internal fun checkRequired(seen: Int, required: Int, desc: SerialDescriptor) {
    if ((seen and required) != required) throwMissingFieldException(seen, required, desc)
}
