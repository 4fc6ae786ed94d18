/*
 * Converts EvmetoUserContext to and from any kotlinx.serialization format, with one serializer
 * object that maps the context's seven nullable fields to element indices 0 to 6. The descriptor
 * fixes the name and order of those elements, and childSerializers, serialize and deserialize all
 * rely on the same order. Writing skips null fields unless the encoder asks for default values to
 * be written. Reading fills seven local variables that start as null and then builds the context
 * from them, so any element missing from the input ends up null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoDramaRecord
import ai.evmeto.android.sdk.EvmetoUserContext
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * A single shared instance serves every call, which works because the object keeps no state
 * between calls apart from its fixed descriptor.
 */
@OptIn(InternalSerializationApi::class)
object UserContextSerializer : GeneratedSerializer<EvmetoUserContext>
{
    /**
     * The descriptor has seven elements, and each is marked optional so that input missing any of
     * them still decodes. The index of each name below is the index used by every branch further
     * down.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.EvmetoUserContext", this, 7)
            .also {
                it.addElement("userId", isOptional = true)
                it.addElement("hashedEmail", isOptional = true)
                it.addElement("isPaidUser", isOptional = true)
                it.addElement("age", isOptional = true)
                it.addElement("gender", isOptional = true)
                it.addElement("dramaWatchHistory", isOptional = true)
                it.addElement("maximumAdsInOneDrama", isOptional = true)
            }

    /**
     * EvmetoUserContext has no generic parameters, so this list is empty.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = arrayOf()

    /**
     * The entries must follow descriptor order: index 5 is a nullable list built from
     * EvmetoDramaRecordSerializer, and the rest are nullable strings, a boolean and ints.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        Boolean.serializer().nullable,
        Int.serializer().nullable,
        String.serializer().nullable,
        ListSerializer(EvmetoDramaRecordSerializer).nullable,
        Int.serializer().nullable
    )

    override fun serialize(
        encoder: Encoder,
        value: EvmetoUserContext
    ) {
        // The elements must be written between beginStructure and endStructure, using the same
        // descriptor both times.
        val compositeOutput = encoder.beginStructure(descriptor)
        // The element is written when it is non-null, or when the encoder asks for defaults to be
        // written. For example, with userId null, age 30 and defaults not requested, only age is
        // written, and userId is left out instead of being written as null.
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.userId != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.userId)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 1) || value.hashedEmail != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.hashedEmail)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 2) || value.isPaidUser != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 2, Boolean.serializer(), value.isPaidUser)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 3) || value.age != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 3, Int.serializer(), value.age)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 4) || value.gender != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.gender)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 5) || value.dramaWatchHistory != null) {
            // A new ListSerializer wrapping EvmetoDramaRecordSerializer is created on each call,
            // matching the one declared at index 5 in childSerializers.
            compositeOutput.encodeNullableSerializableElement(descriptor, 5, ListSerializer(EvmetoDramaRecordSerializer), value.dramaWatchHistory)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 6) || value.maximumAdsInOneDrama != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 6, Int.serializer(), value.maximumAdsInOneDrama)
        }
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): EvmetoUserContext {
        val compositeInput = decoder.beginStructure(descriptor)
        var idx: Int
        var userId: String? = null
        var hashedEmail: String? = null
        var isPaidUser: Boolean? = null
        var age: Int? = null
        var gender: String? = null
        var dramaWatchHistory: List<EvmetoDramaRecord>? = null
        var maximumAdsInOneDrama: Int? = null
        // When the decoder reports sequential decoding, all seven elements are read in declaration
        // order and no index lookup is done.
        if (compositeInput.decodeSequentially()) {
            // Formats that decode sequentially deliver every element in declaration order
            userId = compositeInput.decodeNullableSerializableElement(descriptor, 0, String.serializer(), userId)
            hashedEmail = compositeInput.decodeNullableSerializableElement(descriptor, 1, String.serializer(), hashedEmail)
            isPaidUser = compositeInput.decodeNullableSerializableElement(descriptor, 2, Boolean.serializer(), isPaidUser)
            age = compositeInput.decodeNullableSerializableElement(descriptor, 3, Int.serializer(), age)
            gender = compositeInput.decodeNullableSerializableElement(descriptor, 4, String.serializer(), gender)
            dramaWatchHistory = compositeInput.decodeNullableSerializableElement(descriptor, 5, ListSerializer(EvmetoDramaRecordSerializer), dramaWatchHistory)
            maximumAdsInOneDrama = compositeInput.decodeNullableSerializableElement(descriptor, 6, Int.serializer(), maximumAdsInOneDrama)
        } else {
            // Otherwise the decoder gives element indices in whatever order the input holds them,
            // until DECODE_DONE. Each element's current value is passed along as its previous
            // value.
            loop@ while (true) {
                // The index is stored in idx so the else branch can report which index was
                // unknown.
                when (compositeInput.decodeElementIndex(descriptor).also { idx = it }) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> userId = compositeInput.decodeNullableSerializableElement(descriptor, idx, String.serializer(), userId)
                    1 -> hashedEmail = compositeInput.decodeNullableSerializableElement(descriptor, idx, String.serializer(), hashedEmail)
                    2 -> isPaidUser = compositeInput.decodeNullableSerializableElement(descriptor, idx, Boolean.serializer(), isPaidUser)
                    3 -> age = compositeInput.decodeNullableSerializableElement(descriptor, idx, Int.serializer(), age)
                    4 -> gender = compositeInput.decodeNullableSerializableElement(descriptor, idx, String.serializer(), gender)
                    5 -> dramaWatchHistory = compositeInput.decodeNullableSerializableElement(descriptor, idx, ListSerializer(EvmetoDramaRecordSerializer), dramaWatchHistory)
                    6 -> maximumAdsInOneDrama = compositeInput.decodeNullableSerializableElement(descriptor, idx, Int.serializer(), maximumAdsInOneDrama)
                    else -> throw UnknownFieldException(idx)
                }
            }
        }
        // endStructure is called only after all elements have been read, and it closes the
        // structure opened on the decoder.
        compositeInput.endStructure(descriptor)
        // The constructor gets every field by name, so elements that never appeared in the input
        // stay null. For example, input holding only gender decodes to a context with gender set
        // and the other six fields null.
        return EvmetoUserContext(
            userId = userId,
            hashedEmail = hashedEmail,
            isPaidUser = isPaidUser,
            age = age,
            gender = gender,
            dramaWatchHistory = dramaWatchHistory,
            maximumAdsInOneDrama = maximumAdsInOneDrama
        )
    }
}
