/*
 * Models the OpenRTB app object as five optional fields whose serialization goes through
 * AppSerializer, named in the annotation. Decoding builds an App through the internal constructor,
 * which ignores the seen-element mask and the marker. writeSelf writes each field as an element
 * addressed by its descriptor index.
 */
@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads.openrtb

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = AppSerializer::class)
data class App(
    val id: String? = null,
    val name: String? = null,
    val bundle: String? = null,
    val ver: String? = null,
    val content: Content? = null,
) {
    /** Decoding constructor for [AppSerializer]; every element is optional, so [seen] is not checked. */
    internal constructor(
        seen: Int, id: String?, name: String?, bundle: String?, ver: String?, content: Content?,
        marker: SerializationConstructorMarker?,
    ) : this(id, name, bundle, ver, content)

    /** Writes the non-null fields, or every field when the format encodes defaults. */
    internal fun writeSelf(output: CompositeEncoder, desc: SerialDescriptor) {
        // Indexes 0 to 4 follow the property order; for App(name = "x") with defaults off, only
        // element 1 is written.
        if (output.shouldEncodeElementDefault(desc, 0) || id != null) output.encodeNullableSerializableElement(desc, 0, String.serializer(), id)
        if (output.shouldEncodeElementDefault(desc, 1) || name != null) output.encodeNullableSerializableElement(desc, 1, String.serializer(), name)
        if (output.shouldEncodeElementDefault(desc, 2) || bundle != null) output.encodeNullableSerializableElement(desc, 2, String.serializer(), bundle)
        if (output.shouldEncodeElementDefault(desc, 3) || ver != null) output.encodeNullableSerializableElement(desc, 3, String.serializer(), ver)
        // Content is nested, so it is written with ContentSerializer rather than a string
        // serializer.
        if (output.shouldEncodeElementDefault(desc, 4) || content != null) output.encodeNullableSerializableElement(desc, 4, ContentSerializer, content)
    }
}

/** AdRequestFactory's name for the OpenRTB [App]. */
typealias AppInfo = App
