/*
 * Converts UserExt values to and from any kotlinx.serialization format as five optional, nullable
 * elements: a String, a Boolean, two Ints, and a DramaRecord list handled by
 * UserExt.dramaWatchHistorySerializer. The descriptor's indices 0–4 tie together childSerializers,
 * the decode branches and the order of the UserExt constructor's value arguments, so changing one
 * means changing all. Serializing wraps the value's own writeSelf call between beginStructure and
 * endStructure. Deserializing fills locals, tracks which elements arrived in a bitmask, and passes
 * the mask and the values to the constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ai.evmeto.ads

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

/**
 * kotlinx.serialization strategy for [UserExt], using snake_case element names.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object UserExtSerializer : GeneratedSerializer<UserExt> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "ai.evmeto.android.sdk.Internal.openrtb.UserExt",
        this,
        5).apply {
        // true marks each element optional, so input may leave it out. The serial names given
        // here, not the Kotlin property names, are the keys a format sees.
        addElement("hashed_email", true)
        addElement("is_paid_user", true)
        addElement("age_range", true)
        addElement("maximum_ads_in_one_drama", true)
        addElement("drama_watch_history", true)
    }

    /**
     * The order must match the element indices above. Entry 4 is the nullable form of the same
     * list serializer used when decoding.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        Boolean.serializer().nullable,
        Int.serializer().nullable,
        Int.serializer().nullable,
        UserExt.dramaWatchHistorySerializer.nullable,
    )

    override fun serialize(encoder: Encoder, value: UserExt) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        value.writeSelf(output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): UserExt {
        val desc = descriptor
        val input = decoder.beginStructure(desc)

        // Bit n is set once element n has been read; absent elements keep their defaults.
        var seen = 0
        var hashedEmail: String? = null
        var isPaidUser: Boolean? = null
        var ageRange: Int? = null
        var maximumAdsInOneDrama: Int? = null
        var dramaWatchHistory: List<DramaRecord>? = null

        // When the format reads every element in declared order, all five are decoded without
        // index lookup, and seen is 31, the five low bits.
        if (input.decodeSequentially()) {
            hashedEmail = input.decodeNullableSerializableElement(desc, 0, String.serializer(), hashedEmail)
            isPaidUser = input.decodeNullableSerializableElement(desc, 1, Boolean.serializer(), isPaidUser)
            ageRange = input.decodeNullableSerializableElement(desc, 2, Int.serializer(), ageRange)
            maximumAdsInOneDrama = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), maximumAdsInOneDrama)
            dramaWatchHistory = input.decodeNullableSerializableElement(desc, 4, UserExt.dramaWatchHistorySerializer, dramaWatchHistory)
            seen = 31
        } else {
            // Otherwise keys arrive in any order, and each index sets its own bit. For example,
            // input with only is_paid_user and age_range gives seen = 2 or 4 = 6. A key given as
            // null still sets its bit. Any index outside 0–4 throws UnknownFieldException.
            while (true) {
                when (val i = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        hashedEmail = input.decodeNullableSerializableElement(desc, 0, String.serializer(), hashedEmail)
                        seen = seen or 1
                    }
                    1 -> {
                        isPaidUser = input.decodeNullableSerializableElement(desc, 1, Boolean.serializer(), isPaidUser)
                        seen = seen or 2
                    }
                    2 -> {
                        ageRange = input.decodeNullableSerializableElement(desc, 2, Int.serializer(), ageRange)
                        seen = seen or 4
                    }
                    3 -> {
                        maximumAdsInOneDrama = input.decodeNullableSerializableElement(desc, 3, Int.serializer(), maximumAdsInOneDrama)
                        seen = seen or 8
                    }
                    4 -> {
                        dramaWatchHistory = input.decodeNullableSerializableElement(desc, 4, UserExt.dramaWatchHistorySerializer, dramaWatchHistory)
                        seen = seen or 0x10
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        // Closes the structure opened above. It comes after the loop so the decoder finishes the
        // object before the value is built.
        input.endStructure(desc)

        return UserExt(seen, hashedEmail, isPaidUser, ageRange, maximumAdsInOneDrama, dramaWatchHistory, null)
    }
}
