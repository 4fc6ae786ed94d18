/*
 * Serializer for AppInfo, with two required strings, bundle and ver, and two optional elements,
 * sdk_ver and content. The optional elements are written only when non-null or when the format
 * encodes defaults. Decoding collects the four values, in declaration order or by index, and
 * builds AppInfo at the end.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
internal object AppInfoSerializer : GeneratedSerializer<AppInfo> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.Internal.AppInfo", this, 4).apply {
            addElement("bundle", isOptional = false)
            addElement("ver", isOptional = false)
            addElement("sdk_ver", isOptional = true)
            addElement("content", isOptional = true)
        }

    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            String.serializer(),                       // bundle: String
            String.serializer(),                       // ver: String
            String.serializer().nullable,                 // sdk_ver: String? / optional
            ContentSerializer.nullable,                 // content: Content? / optional
        )

    override fun serialize(encoder: Encoder, value: AppInfo) {
        val composite = encoder.beginStructure(descriptor)

        // bundle
        composite.encodeStringElement(descriptor, 0, value.bundle)

        // ver
        composite.encodeStringElement(descriptor, 1, value.ver)

        // sdk_ver (optional -> only encode if present or if user explicitly wants to encode default)
        if (composite.shouldEncodeElementDefault(descriptor, 2) || value.sdkVer != null) {
            // Null is skipped unless the format encodes defaults. With EvmetoRequests.json,
            // AppInfo("a", "1", null, null) encodes as {"bundle":"a","ver":"1"}.
            composite.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.sdkVer)
        }

        // content (optional -> Content?)
        if (composite.shouldEncodeElementDefault(descriptor, 3) || value.content != null) {
            // Uses ContentSerializer for the Content type
            composite.encodeNullableSerializableElement(descriptor, 3, ContentSerializer, value.content)
        }

        composite.endStructure(descriptor)
    }

    /**
     * No bit mask tracks which elements arrived; presence is judged only by whether each variable
     * is still null.
     */
    override fun deserialize(decoder: Decoder): AppInfo {
        val composite = decoder.beginStructure(descriptor)

        var bundle: String? = null
        var ver: String? = null
        var sdkVer: String? = null
        var content: Content? = null

        // In this branch all four positions are read, including the optional sdk_ver and content.
        if (composite.decodeSequentially()) {
            // Formats that decode elements in declaration order
            bundle = composite.decodeStringElement(descriptor, 0)
            ver = composite.decodeStringElement(descriptor, 1)
            sdkVer = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), sdkVer)
            content = composite.decodeNullableSerializableElement(descriptor, 3, ContentSerializer, content)
        } else {
            loop@ while (true) {
                // Indices may arrive in any order; each one overwrites its variable, and absent
                // optional elements keep their null start values.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop

                    0 -> bundle = composite.decodeStringElement(descriptor, 0)
                    1 -> ver = composite.decodeStringElement(descriptor, 1)
                    2 -> sdkVer = composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), sdkVer)
                    3 -> content = composite.decodeNullableSerializableElement(descriptor, 3, ContentSerializer, content)

                    else -> throw UnknownFieldException(index)
                }
            }
        }

        composite.endStructure(descriptor)

        // sdkVer and content pass through as null when absent. bundle and ver are unwrapped with
        // !!, which throws NullPointerException when the input never supplied them.
        return AppInfo(
            bundle = bundle!!,
            ver = ver!!,
            sdkVer = sdkVer,
            content = content,
        )
    }
}
