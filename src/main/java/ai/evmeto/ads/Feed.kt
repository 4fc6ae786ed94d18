/*
 * Holds a width and height pair as elements 0 (w) and 1 (h); the decoding constructor passes mask
 * 3 (binary 11, both bits) to checkRequired, and writeSelf writes both as int elements in that
 * order.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable(with = FeedSerializer::class)
data class Feed(
    val w: Int,
    val h: Int,
) {
    /** Decoding constructor for [FeedSerializer]: both w (bit 0) and h (bit 1) are required. */
    internal constructor(seen: Int, w: Int, h: Int) :
        this(w.also { checkRequired(seen, 3, FeedSerializer.descriptor) }, h)

    companion object {
        internal fun writeSelf(self: Feed, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeIntElement(desc, 0, self.w)
            output.encodeIntElement(desc, 1, self.h)
        }
    }
}
