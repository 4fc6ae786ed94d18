/*
 * Holds one ad-show metrics record (timing, ad unit, device, app, raw ad JSON, optional user and
 * content) serialized through a custom serializer. The companion's writeSelf writes elements by
 * descriptor indices 0 to 10, with type first, so the descriptor it receives must list elements in
 * that order.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonElement

/**
 * The default type value is written only when the Json instance is configured to encode defaults.
 */
@Serializable(with = AdShowMetricsMessageSerializer::class)
data class AdShowMetricsMessage(
    val timestamp: Long,
    val adResponseArrivedLatency: Double,
    val adCreativeRenderLatency: Double,
    val adRenderE2eLatency: Double,
    val adUnitId: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val ad_object: JsonElement,
    val user: User?,
    val content: Content?,
    val type: String = "AdShowMetrics",
) {
    companion object {
        /** Writes type only when it differs from its default (or when defaults are encoded), then the rest. */
        internal fun writeSelf(self: AdShowMetricsMessage, output: CompositeEncoder, desc: SerialDescriptor) {
            // Example: with default encoding off and type left as "AdShowMetrics", index 0 is
            // skipped and output begins at timestamp.
            if (output.shouldEncodeElementDefault(desc, 0) || self.type != "AdShowMetrics") output.encodeStringElement(desc, 0, self.type)
            output.encodeLongElement(desc, 1, self.timestamp)
            output.encodeDoubleElement(desc, 2, self.adResponseArrivedLatency)
            output.encodeDoubleElement(desc, 3, self.adCreativeRenderLatency)
            output.encodeDoubleElement(desc, 4, self.adRenderE2eLatency)
            output.encodeStringElement(desc, 5, self.adUnitId)
            output.encodeSerializableElement(desc, 6, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 7, AppInfoSerializer, self.app)
            // The ad object is written as raw JSON, so its shape is not checked here.
            output.encodeSerializableElement(desc, 8, JsonElement.serializer(), self.ad_object)
            // User and content go through the nullable variant, so a null value is accepted here.
            output.encodeNullableSerializableElement(desc, 9, UserSerializer, self.user)
            output.encodeNullableSerializableElement(desc, 10, ContentSerializer, self.content)
        }
    }
}
