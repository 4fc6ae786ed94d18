/*
 * Geo holds five optional location fields and is encoded and decoded through GeoSerializer. That
 * serializer builds instances through the internal constructor, which ignores its seen mask and
 * marker and forwards the values, and it writes them through writeSelf. Element indices 0 to 4
 * follow the field order, so the descriptor must list its elements in that same order.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable(with = GeoSerializer::class)
data class Geo(
    val lat: Double? = null,
    val lon: Double? = null,
    val type: Int? = null,
    val country: String? = null,
    val city: String? = null,
) {
    /** Decoding constructor for [GeoSerializer]; every element is optional. */
    internal constructor(
        seen: Int, lat: Double?, lon: Double?, type: Int?, country: String?, city: String?,
        marker: SerializationConstructorMarker?,
    ) : this(lat, lon, type, country, city)

    /** Writes the non-null fields, or every field when the format encodes defaults. */
    internal fun writeSelf(output: CompositeEncoder, desc: SerialDescriptor) {
        // With defaults not encoded, Geo(lat = 1.5) writes only element 0; a null lat is skipped
        // because null is its default, and a reader gets null back anyway.
        if (output.shouldEncodeElementDefault(desc, 0) || lat != null) output.encodeNullableSerializableElement(desc, 0, Double.serializer(), lat)
        if (output.shouldEncodeElementDefault(desc, 1) || lon != null) output.encodeNullableSerializableElement(desc, 1, Double.serializer(), lon)
        if (output.shouldEncodeElementDefault(desc, 2) || type != null) output.encodeNullableSerializableElement(desc, 2, Int.serializer(), type)
        if (output.shouldEncodeElementDefault(desc, 3) || country != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), country)
        // Index 4 is the last element, so a new field needs the next index here and a matching
        // descriptor entry, or it is never written.
        if (output.shouldEncodeElementDefault(desc, 4) || city != null) output.encodeNullableSerializableElement(desc, 4, String.serializer(), city)
    }
}
