/*
 * Reads and writes Content by hand in the shape the serialization plugin generates, reaching the
 * library's internal GeneratedSerializer and PluginGeneratedSerialDescriptor through the
 * suppressed visibility checks. The descriptor fixes nine optional elements by index.
 * childSerializers supplies their serializers in that same order, and serialize and deserialize
 * address every field by those indexes, so all four must change together. Writing skips null
 * fields unless the format asks for defaults. Reading accepts either sequential or key-by-key
 * input and leaves every absent field null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads.openrtb

import ai.evmeto.ads.ContentExt
import ai.evmeto.ads.ContentExtSerializer
import kotlinx.serialization.ExperimentalSerializationApi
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

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object ContentSerializer : GeneratedSerializer<Content> {
    /**
     * Passing this lets the descriptor take each element's descriptor from childSerializers(), and
     * 9 is the number of addElement calls below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.openrtb.Content", this, 9
    ).apply {
        // Each element is marked optional, so input may omit any key; index 0 is id through index
        // 8 is ext, matching Content's parameter order.
        addElement("id", true)
        addElement("episode", true)
        addElement("title", true)
        addElement("series", true)
        addElement("genre", true)
        addElement("len", true)
        addElement("language", true)
        addElement("url", true)
        addElement("ext", true)
    }

    /**
     * Element serializers in descriptor index order; the descriptor reads its element descriptors
     * from here, so a field moved above must move here too.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        val longSerializer = Long.serializer()
        return arrayOf(
            stringSerializer.nullable,
            longSerializer.nullable,
            stringSerializer.nullable,
            stringSerializer.nullable,
            stringSerializer.nullable,
            longSerializer.nullable,
            stringSerializer.nullable,
            stringSerializer.nullable,
            ContentExtSerializer.nullable,
        )
    }

    /**
     * Writes elements in index order between beginStructure and endStructure. With a format that
     * does not encode defaults, Content(id = "a", len = 30) yields only id (index 0) and len
     * (index 5), e.g. {"id":"a","len":30} in JSON.
     */
    override fun serialize(encoder: Encoder, value: Content) {
        val output = encoder.beginStructure(descriptor)
        // Null fields are left out unless the format asks for defaults.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.id != null) {
            output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.id)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.episode != null) {
            output.encodeNullableSerializableElement(descriptor, 1, Long.serializer(), value.episode)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.title != null) {
            output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.title)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.series != null) {
            output.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.series)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.genre != null) {
            output.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.genre)
        }
        if (output.shouldEncodeElementDefault(descriptor, 5) || value.len != null) {
            output.encodeNullableSerializableElement(descriptor, 5, Long.serializer(), value.len)
        }
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.language != null) {
            output.encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.language)
        }
        if (output.shouldEncodeElementDefault(descriptor, 7) || value.url != null) {
            output.encodeNullableSerializableElement(descriptor, 7, String.serializer(), value.url)
        }
        // ext goes through ContentExtSerializer, and the nullable call lets the same path write
        // null when defaults are encoded.
        if (output.shouldEncodeElementDefault(descriptor, 8) || value.ext != null) {
            output.encodeNullableSerializableElement(descriptor, 8, ContentExtSerializer, value.ext)
        }
        output.endStructure(descriptor)
    }

    /**
     * Starts from all-null locals, fills whichever elements the input holds, then builds Content
     * from them, so a missing key keeps its null.
     */
    override fun deserialize(decoder: Decoder): Content {
        val input = decoder.beginStructure(descriptor)
        var id: String? = null
        var episode: Long? = null
        var title: String? = null
        var series: String? = null
        var genre: String? = null
        var len: Long? = null
        var language: String? = null
        var url: String? = null
        var ext: ContentExt? = null
        // decodeSequentially is true only for formats that deliver every element in index order,
        // so each is read once without asking for an index; JSON takes the loop below.
        if (input.decodeSequentially()) {
            id = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), id)
            episode = input.decodeNullableSerializableElement(descriptor, 1, Long.serializer(), episode)
            title = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), title)
            series = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), series)
            genre = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), genre)
            len = input.decodeNullableSerializableElement(descriptor, 5, Long.serializer(), len)
            language = input.decodeNullableSerializableElement(descriptor, 6, String.serializer(), language)
            url = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), url)
            ext = input.decodeNullableSerializableElement(descriptor, 8, ContentExtSerializer, ext)
        } else {
            while (true) {
                // Keys arrive in any order, and if an index repeats, the later value replaces the
                // earlier one. An index outside 0 to 8 ends decoding with UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> id = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), id)
                    1 -> episode = input.decodeNullableSerializableElement(descriptor, 1, Long.serializer(), episode)
                    2 -> title = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), title)
                    3 -> series = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), series)
                    4 -> genre = input.decodeNullableSerializableElement(descriptor, 4, String.serializer(), genre)
                    5 -> len = input.decodeNullableSerializableElement(descriptor, 5, Long.serializer(), len)
                    6 -> language = input.decodeNullableSerializableElement(descriptor, 6, String.serializer(), language)
                    7 -> url = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), url)
                    8 -> ext = input.decodeNullableSerializableElement(descriptor, 8, ContentExtSerializer, ext)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the structure before the result is built, so the decoder can consume and check
        // the end of the object.
        input.endStructure(descriptor)
        // Arguments follow Content's constructor order; for input {"title":"T"} every field but
        // title stays null.
        return Content(id, episode, title, series, genre, len, language, url, ext)
    }
}
