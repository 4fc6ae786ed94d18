/*
 * Holds a width and height pair for kotlinx.serialization. BannerSerializer builds it through the
 * internal constructor, which checks the seen mask, and writes it through writeSelf.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = BannerSerializer::class)
public data class Banner( val w: Int,
                    val h: Int) {
    /** Decoding constructor for [BannerSerializer]: both w (bit 0) and h (bit 1) are required. */
    internal constructor(seen: Int, w: Int, h: Int, marker: SerializationConstructorMarker?) :
        this(w.also { checkRequired(seen, 3, BannerSerializer.descriptor) }, h)

    companion object {
        // Writes w as element 0 and h as element 1, the same indices the mask bits refer to.
        internal fun writeSelf(self: Banner, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeIntElement(desc, 0, self.w)
            output.encodeIntElement(desc, 1, self.h)
        }
    }
}
