/*
 * Converts AdmAsset to and from any kotlinx.serialization format as a structure of thirteen
 * optional, nullable elements. Eleven of them are strings, plus a Double rating and an Int
 * vertical offset. The descriptor fixes each element's name and index, and serialize, deserialize
 * and childSerializers all address elements by those same indices, 0 to 12. serialize leaves out
 * null fields unless the format asks for defaults. deserialize accepts elements in any order and
 * leaves absent ones null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * GeneratedSerializer is marked as internal serialization API, so implementing it needs this
 * opt-in.
 */
@OptIn(InternalSerializationApi::class)
object AdmAssetSerializer : GeneratedSerializer<AdmAsset> {
    /**
     * Element order defines the indices used everywhere below: creative_url is 0 and category is
     * 12. Every element is marked optional, so decoders accept input that omits any of them. The
     * serial name differs from this object's package, and it is what the descriptor reports to
     * formats.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.render.EvmetoAdmAsset") {
            element("creative_url", String.serializer().nullable.descriptor, isOptional = true)
            element("image_url", String.serializer().nullable.descriptor, isOptional = true)
            element("title", String.serializer().nullable.descriptor, isOptional = true)
            element("description", String.serializer().nullable.descriptor, isOptional = true)
            element("price", String.serializer().nullable.descriptor, isOptional = true)
            element("original_price", String.serializer().nullable.descriptor, isOptional = true)
            // rate_points is the only Double element, so a JSON value such as 4.5 is accepted
            // here.
            element("rate_points", Double.serializer().nullable.descriptor, isOptional = true)
            element("rate_desc", String.serializer().nullable.descriptor, isOptional = true)
            element("background_material_url", String.serializer().nullable.descriptor, isOptional = true)
            element("background_material_type", String.serializer().nullable.descriptor, isOptional = true)
            element("position_gravity", String.serializer().nullable.descriptor, isOptional = true)
            // position_offset_y_dp is the only Int element, so a JSON number with a fraction part
            // is rejected when decoding this key.
            element("position_offset_y_dp", Int.serializer().nullable.descriptor, isOptional = true)
            element("category", String.serializer().nullable.descriptor, isOptional = true)
        }

    /**
     * Holds one serializer per element, in descriptor order and with the same nullability. Adding
     * or reordering an element means changing the descriptor, this array, serialize and
     * deserialize together.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Double.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable
        )
    }


    override fun serialize(encoder: Encoder, value: AdmAsset) {
        // Opens the structure. Every element write goes through output and must happen before
        // endStructure closes it at the end.
        val output = encoder.beginStructure(descriptor)

        // null is the default of every element and is only written when the format asks for defaults
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.creativeUrl != null) {
            // The non-null String serializer is passed because encodeNullableSerializableElement
            // writes the null itself.
            output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.creativeUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.imageUrl != null) {
            output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.imageUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.title != null) {
            // For example, an asset holding only title = "Sale" is written by JSON without
            // encodeDefaults as {"title":"Sale"}.
            output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.title)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.description != null) {
            output.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.description)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.price != null) {
            output.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.price)
        }
        if (output.shouldEncodeElementDefault(descriptor, 5) || value.originalPrice != null) {
            output.encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.originalPrice)
        }
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.ratePoints != null) {
            // A ratePoints of 0.0 is still written, since only null is treated as the default.
            output.encodeNullableSerializableElement(descriptor, 6, Double.serializer(), value.ratePoints)
        }
        if (output.shouldEncodeElementDefault(descriptor, 7) || value.rateDesc != null) {
            output.encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.rateDesc)
        }
        if (output.shouldEncodeElementDefault(descriptor, 8) || value.backgroundMaterialUrl != null) {
            output.encodeNullableSerializableElement(descriptor, 8, String.serializer(), value.backgroundMaterialUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 9) || value.backgroundMaterialType != null) {
            output.encodeNullableSerializableElement(descriptor, 9, String.serializer(), value.backgroundMaterialType)
        }
        if (output.shouldEncodeElementDefault(descriptor, 10) || value.positionGravity != null) {
            output.encodeNullableSerializableElement(descriptor, 10, String.serializer(), value.positionGravity)
        }
        if (output.shouldEncodeElementDefault(descriptor, 11) || value.positionOffsetYDp != null) {
            // A positionOffsetYDp of 0 is likewise written; only null is skipped.
            output.encodeNullableSerializableElement(descriptor, 11, Int.serializer(), value.positionOffsetYDp)
        }
        if (output.shouldEncodeElementDefault(descriptor, 12) || value.category != null) {
            output.encodeNullableSerializableElement(descriptor, 12, String.serializer(), value.category)
        }

        // Closes the structure opened above. In JSON, for example, this is where the closing brace
        // is written.
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AdmAsset {
        val input = decoder.beginStructure(descriptor)
        // Each local starts at null, matching the element defaults, so any element absent from the
        // input stays null in the result.
        var creativeUrl: String? = null
        var imageUrl: String? = null
        var title: String? = null
        var description: String? = null
        var price: String? = null
        var originalPrice: String? = null
        var ratePoints: Double? = null
        var rateDesc: String? = null
        var backgroundMaterialUrl: String? = null
        var backgroundMaterialType: String? = null
        var positionGravity: String? = null
        var positionOffsetYDp: Int? = null
        var category: String? = null


        if (input.decodeSequentially()) { // all elements present and in order
            // The current local is passed as the previous value. In sequential mode it is always
            // null, because each element is read once.
            creativeUrl = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), creativeUrl)
            imageUrl = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), imageUrl)
            title = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), title)
            description = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), description)
            price = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), price)
            originalPrice = input.decodeNullableSerializableElement(descriptor, 5, String.serializer(), originalPrice)
            ratePoints = input.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), ratePoints)
            rateDesc = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), rateDesc)
            backgroundMaterialUrl = input.decodeNullableSerializableElement(descriptor, 8, String.serializer(), backgroundMaterialUrl)
            backgroundMaterialType = input.decodeNullableSerializableElement(descriptor, 9, String.serializer(), backgroundMaterialType)
            positionGravity = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), positionGravity)
            positionOffsetYDp = input.decodeNullableSerializableElement(descriptor, 11, Int.serializer(), positionOffsetYDp)
            category = input.decodeNullableSerializableElement(descriptor, 12, String.serializer(), category)
        } else {
            // Reads elements in whatever order the input gives them. A key repeated in the input
            // reassigns the same local, so its last occurrence wins.
            decode@ while (true) {
                // Any index outside 0 to 12, including the decoder's unknown-name marker, reaches
                // the else branch and stops decoding with UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    // DECODE_DONE is the only way out of the loop other than an exception.
                    CompositeDecoder.DECODE_DONE -> break@decode
                    0 -> creativeUrl = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), creativeUrl)
                    1 -> imageUrl = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), imageUrl)
                    2 -> title = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), title)
                    3 -> description = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), description)
                    4 -> price = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), price)
                    5 -> originalPrice = input.decodeNullableSerializableElement(descriptor, 5, String.serializer(), originalPrice)
                    // An explicit JSON null for rate_points gives null, just as an absent key
                    // does.
                    6 -> ratePoints = input.decodeNullableSerializableElement(descriptor, 6, Double.serializer(), ratePoints)
                    7 -> rateDesc = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), rateDesc)
                    8 -> backgroundMaterialUrl = input.decodeNullableSerializableElement(descriptor, 8, String.serializer(), backgroundMaterialUrl)
                    9 -> backgroundMaterialType = input.decodeNullableSerializableElement(descriptor, 9, String.serializer(), backgroundMaterialType)
                    10 -> positionGravity = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), positionGravity)
                    11 -> positionOffsetYDp = input.decodeNullableSerializableElement(descriptor, 11, Int.serializer(), positionOffsetYDp)
                    12 -> category = input.decodeNullableSerializableElement(descriptor, 12, String.serializer(), category)
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // Must follow the last element read, so the decoder can consume the end of the structure.
        input.endStructure(descriptor)

        // Arguments are passed by position in descriptor order. For example,
        // {"price":"9.99","rate_points":4.5} yields an asset with price "9.99", ratePoints 4.5 and
        // the other eleven fields null.
        return AdmAsset(creativeUrl, imageUrl, title, description, price, originalPrice, ratePoints, rateDesc, backgroundMaterialUrl, backgroundMaterialType, positionGravity, positionOffsetYDp, category)
    }
}
