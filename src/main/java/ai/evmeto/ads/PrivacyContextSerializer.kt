/*
 * Serializes EvmetoPrivacyContext as a structure of four optional, nullable fields: userId, email,
 * isPaidUser and age, in that index order. Writing delegates to the class's own writeSelf. Reading
 * collects the fields either in order or by index and records in a bit mask which ones appeared.
 * The mask and values then go to the class's serialization constructor. These suppressions let
 * this file call both writeSelf and that constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

import ai.evmeto.android.sdk.EvmetoPrivacyContext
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

/**
 * Hand-written to match a plugin-generated serializer for EvmetoPrivacyContext.
 */
@OptIn(InternalSerializationApi::class)
object PrivacyContextSerializer : GeneratedSerializer<EvmetoPrivacyContext> {
    /**
     * Element names and order must agree with childSerializers and the index cases in deserialize;
     * all four are marked optional, so input may omit any of them.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("ai.evmeto.android.sdk.EvmetoPrivacyContext", this, 4).apply {
            addElement("userId", true)
            addElement("email", true)
            addElement("isPaidUser", true)
            addElement("age", true)
        }

    /**
     * There is one serializer per element index, each nullable so an explicit null is accepted.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        Boolean.serializer().nullable,
        Int.serializer().nullable,
    )

    override fun serialize(encoder: Encoder, value: EvmetoPrivacyContext) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // The class's own writeSelf writes the fields between beginStructure and endStructure.
        EvmetoPrivacyContext.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): EvmetoPrivacyContext {
        val desc = descriptor
        val input = decoder.beginStructure(desc)
        var userId: String? = null
        var email: String? = null
        var isPaidUser: Boolean? = null
        var age: Int? = null
        // Bit mask of the fields that were read, for the serialization constructor.
        var seen = 0

        // In sequential mode the format supplies every element in index order, so all four are
        // read straight through and the mask is set to 15, meaning bits 1, 2, 4 and 8 are all
        // present.
        if (input.decodeSequentially()) {
            userId = input.decodeNullableSerializableElement(desc, 0, String.serializer(), userId)
            email = input.decodeNullableSerializableElement(desc, 1, String.serializer(), email)
            isPaidUser = input.decodeNullableSerializableElement(desc, 2, Boolean.serializer(), isPaidUser)
            age = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), age)
            seen = 15
        } else {
            while (true) {
                // Otherwise elements arrive in any order and may be missing, and each index sets
                // its own bit; input holding only email and age gives 2 or 8, a mask of 10. A
                // repeated key overwrites the earlier value, and an index outside 0 to 3 throws
                // UnknownFieldException.
                when (val index = input.decodeElementIndex(desc)) {
                    0 -> {
                        userId = input.decodeNullableSerializableElement(desc, 0, String.serializer(), userId)
                        seen = seen or 1
                    }
                    1 -> {
                        email = input.decodeNullableSerializableElement(desc, 1, String.serializer(), email)
                        seen = seen or 2
                    }
                    2 -> {
                        isPaidUser = input.decodeNullableSerializableElement(desc, 2, Boolean.serializer(), isPaidUser)
                        seen = seen or 4
                    }
                    3 -> {
                        age = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), age)
                        seen = seen or 8
                    }
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The mask tells the constructor which fields were present, and the trailing null fills
        // its serialization constructor marker parameter.
        return EvmetoPrivacyContext(seen, userId, email, isPaidUser, age, null)
    }
}
