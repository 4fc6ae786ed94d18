/*
 * Serializes and deserializes Ext by hand with kotlinx.serialization, using five optional nullable
 * fields: ai_model, score, campaign_id, advertiser_id and ad_group_id. The file-level suppression
 * lets the code use the library's internal GeneratedSerializer and PluginGeneratedSerialDescriptor
 * types. The descriptor's element order, the childSerializers array and the indices in deserialize
 * must agree position by position. Writing is delegated to Ext.writeSelf. Reading collects the
 * fields into locals and builds Ext from them, and any field that is absent stays null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.evmeto.ads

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
 * Implemented as a GeneratedSerializer, which is the form the library's plugin-generated
 * serializers take.
 */
object ExtSerializer
    : GeneratedSerializer<Ext> {

    // Each addElement call takes the next index, from 0 to 4. Passing true marks the element
    // optional, so input without that key decodes without error.
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "ai.evmeto.android.sdk.Internal.Ext",
            this,
            5
        )
            .also {
                it.addElement(
                    "ai_model",
                    true
                )
                it.addElement(
                    "score",
                    true
                )
                it.addElement(
                    "campaign_id",
                    true
                )
                it.addElement(
                    "advertiser_id",
                    true
                )
                it.addElement(
                    "ad_group_id",
                    true
                )
            }

    // The order must match the descriptor. Index 1 is a nullable Double, and indices 0, 2, 3 and 4
    // are nullable Strings.
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringS = String.serializer().nullable
        val dblS = Double.serializer().nullable
        return arrayOf(
            stringS,
            dblS,
            stringS,
            stringS,
            stringS,
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: Ext
    ) {
        // beginStructure and endStructure must bracket the field writes.
        val output =
            encoder.beginStructure(descriptor)
        Ext.writeSelf(
            value,
            output,
            descriptor
        )
        output.endStructure(descriptor)
    }

    override fun deserialize(
        decoder: Decoder
    ): Ext {
        val desc = descriptor
        val input =
            decoder.beginStructure(desc)
        // Each field starts as null and stays null unless the input supplies it.
        var ai: String? = null
        var score: Double? = null
        var campaign: String? = null
        var advertiser: String? = null
        var adGroup: String? = null

        // Formats that answer true to decodeSequentially promise every element in descriptor
        // order, so each index 0..4 is read exactly once without asking for indices.
        if (
            input.decodeSequentially()
        ) {
            ai = input.decodeNullableSerializableElement(
                desc,
                0,
                String.serializer(),
                ai
            )
            score =
                input.decodeNullableSerializableElement(
                    desc,
                    1,
                    Double.serializer(),
                    score
                )
            campaign =
                input.decodeNullableSerializableElement(
                    desc,
                    2,
                    String.serializer(),
                    campaign
                )
            advertiser =
                input.decodeNullableSerializableElement(
                    desc,
                    3,
                    String.serializer(),
                    advertiser
                )
            adGroup =
                input.decodeNullableSerializableElement(
                    desc,
                    4,
                    String.serializer(),
                    adGroup
                )
        } else {
            // Otherwise, decodeElementIndex returns the index of the next field present, in any
            // order, until DECODE_DONE. For example, {"score":0.9,"ai_model":"x"} yields index 1
            // and then 0, producing Ext("x", 0.9, null, null, null). Passing the current value as
            // the last argument hands the decoder any value already read for a repeated key.
            while (true) {
                when (
                    val i =
                        input.decodeElementIndex(
                            desc
                        )
                ) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 ->
                        ai =
                            input.decodeNullableSerializableElement(
                                desc,
                                0,
                                String.serializer(),
                                ai
                            )

                    1 ->
                        score =
                            input.decodeNullableSerializableElement(
                                desc,
                                1,
                                Double.serializer(),
                                score
                            )

                    2 ->
                        campaign =
                            input.decodeNullableSerializableElement(
                                desc,
                                2,
                                String.serializer(),
                                campaign
                            )

                    3 ->
                        advertiser =
                            input.decodeNullableSerializableElement(
                                desc,
                                3,
                                String.serializer(),
                                advertiser
                            )

                    // Any index other than 0–4 or DECODE_DONE falls to the else branch and throws
                    // UnknownFieldException.
                    4 ->
                        adGroup =
                            input.decodeNullableSerializableElement(
                                desc,
                                4,
                                String.serializer(),
                                adGroup
                            )

                    else ->
                        throw UnknownFieldException(
                            i
                        )
                }
            }
        }
        // The structure is closed only after every element has been read, and before the result is
        // built.
        input.endStructure(desc)

        // The constructor arguments follow the element indices: model, score, campaign,
        // advertiser, then ad group.
        return Ext(
            ai,
            score,
            campaign,
            advertiser,
            adGroup
        )
    }
}
