@file:Suppress("DEPRECATION_ERROR")

package ai.evmeto.ads

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

/**
 * BidRequest — top-level request sent to the Evmeto backend.
 */
@Serializable(with = BidRequestSerializer::class)
data class BidRequest(
    val id: String,
    val app: App,
    val device: Device,
    val imp: List<Impression>,
    val user: User? = null,
) {
    /** Decoding constructor for [BidRequestSerializer]: id, app, device and imp (bits 0 to 3) are required. */
    internal constructor(seen: Int, id: String?, app: App?, device: Device?, imp: List<Impression>?, user: User?) :
        this(id.also { checkRequired(seen, 0xF, BidRequestSerializer.descriptor) }!!, app!!, device!!, imp!!, user)

    companion object {
        /** Element serializers built on first use; index 3 serves the imp list. */
        internal val childSerializers: Array<Lazy<KSerializer<*>>> = arrayOf(
            lazy { String.serializer() }, lazy { AppInfoSerializer }, lazy { DeviceInfoSerializer },
            lazy { ListSerializer(ImpressionSerializer) }, lazy { UserSerializer },
        )

        /** Writes id, app, device and imp, then user when set (or when defaults are encoded). */
        internal fun writeSelf(self: BidRequest, output: CompositeEncoder, desc: SerialDescriptor) {
            output.encodeStringElement(desc, 0, self.id)
            output.encodeSerializableElement(desc, 1, AppInfoSerializer, self.app)
            output.encodeSerializableElement(desc, 2, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 3, ListSerializer(ImpressionSerializer), self.imp)
            if (output.shouldEncodeElementDefault(desc, 4) || self.user != null) output.encodeNullableSerializableElement(desc, 4, UserSerializer, self.user)
        }
    }
}

/** The bid request's names for [AppInfo] and [DeviceInfo] and their serializers. */
typealias App = AppInfo
typealias Device = DeviceInfo
internal typealias AppSerializer = AppInfoSerializer
internal typealias DeviceSerializer = DeviceInfoSerializer
