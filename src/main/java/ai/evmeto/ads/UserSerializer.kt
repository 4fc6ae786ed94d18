/*
 * Encodes and decodes User as a structure of four optional, nullable elements. serialize opens the
 * structure and lets User.writeSelf choose which fields to write. deserialize reads whatever
 * elements the input holds into locals that start as null, then builds the User from them, so a
 * missing field ends up null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object UserSerializer : GeneratedSerializer<User> {
    /**
     * Element order fixes the indexes 0 to 3 that User.writeSelf and both decoding paths below
     * use. isOptional lets any of them be absent from the input.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ai.evmeto.android.sdk.Internal.User") {
        element<String?>("user_id", isOptional = true)
        element<String?>("hashed_email", isOptional = true)
        element<Boolean?>("is_paid_user", isOptional = true)
        element<Int?>("age", isOptional = true)
    }

    /**
     * Listed in the same order as the descriptor elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        Boolean.serializer().nullable,
        Int.serializer().nullable
    )

    /**
     * A User with every field null, given an encoder that skips defaults, produces an empty
     * structure, such as {} in JSON.
     */
    override fun serialize(encoder: Encoder, value: User) {
        val output = encoder.beginStructure(descriptor)
        User.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): User {
        var id: String? = null
        var hashedEmail: String? = null
        var isPaidUser: Boolean? = null
        var age: Int? = null

        val input = decoder.beginStructure(descriptor)
        // Sequential decoding delivers all four elements in descriptor order, so they are read one
        // after another without looking up indexes.
        if (input.decodeSequentially()) {
            id = input.decodeNullableSerializableElement(descriptor, 0, String.serializer().nullable, id)
            hashedEmail = input.decodeNullableSerializableElement(descriptor, 1, String.serializer().nullable, hashedEmail)
            isPaidUser = input.decodeNullableSerializableElement(descriptor, 2, Boolean.serializer().nullable, isPaidUser)
            age = input.decodeNullableSerializableElement(descriptor, 3, Int.serializer().nullable, age)
        } else while (true) {
            // Any index outside 0 to 3 that is not DECODE_DONE throws SerializationException, so
            // unknown keys fail unless the format filters them out first.
            when (val index = input.decodeElementIndex(descriptor)) {
                0 -> id = input.decodeNullableSerializableElement(descriptor, 0, String.serializer().nullable, id)
                1 -> hashedEmail = input.decodeNullableSerializableElement(descriptor, 1, String.serializer().nullable, hashedEmail)
                2 -> isPaidUser = input.decodeNullableSerializableElement(descriptor, 2, Boolean.serializer().nullable, isPaidUser)
                3 -> age = input.decodeNullableSerializableElement(descriptor, 3, Int.serializer().nullable, age)
                CompositeDecoder.DECODE_DONE -> break
                else -> throw SerializationException("Unknown field index $index")
            }
        }
        input.endStructure(descriptor)

        // Arguments follow the constructor order. Decoded values are used as read, without the
        // trimming and age check of User.fromEvmetoUserData.
        return User(id, hashedEmail, isPaidUser, age)
    }
}
