/*
 * Serializable record of one ad display's timing metrics, carrying the ad unit, device, app and ad
 * object plus optional user and content details. The type property defaults to a fixed tag, so
 * callers supply only the measured values and context.
 */
package ai.evmeto.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Request payload for ad display metrics.
 */
@Serializable(with = AdShowMetricsPayloadSerializer::class)
internal data class AdShowMetricsPayload(
    val type: String = "AdShowMetrics",
    /** Timestamp */
    val timestamp: Long,
    /** Time from ad request to response arrival */
    val ad_response_arrived_latency: Double,
    /** Rendering time of creative view */
    val ad_creative_render_latency: Double,
    /** End to end render latency */
    val ad_render_e2e_latency: Double,
    /** Ad unit identifier */
    val ad_unit_id: String,
    val device: DeviceInfo,
    val app: AppInfo,
    val ad_object: AdObject,
    /** Optional information about the user. */
    val user: User?,
    /** Optional information about the content where the ad was shown. */
    val content: Content?
) {
    /**
     * Prints every property in declaration order, with user and content shown as null when absent.
     */
    override fun toString(): String =
        "AdShowMetricsMessage(type=$type, timestamp=$timestamp, ad_response_arrived_latency=$ad_response_arrived_latency, ad_creative_render_latency=$ad_creative_render_latency, ad_render_e2e_latency=$ad_render_e2e_latency, ad_unit_id=$ad_unit_id, device=$device, app=$app, ad_object=$ad_object, user=$user, content=$content)"

    companion object {
        /** Writes type when it differs from its default (or defaults are encoded), then the rest. */
        fun writeSelf(self: AdShowMetricsPayload, output: CompositeEncoder, desc: SerialDescriptor) {
            if (output.shouldEncodeElementDefault(desc, 0) || self.type != "AdShowMetrics") output.encodeStringElement(desc, 0, self.type)
            output.encodeLongElement(desc, 1, self.timestamp)
            output.encodeDoubleElement(desc, 2, self.ad_response_arrived_latency)
            output.encodeDoubleElement(desc, 3, self.ad_creative_render_latency)
            output.encodeDoubleElement(desc, 4, self.ad_render_e2e_latency)
            output.encodeStringElement(desc, 5, self.ad_unit_id)
            output.encodeSerializableElement(desc, 6, DeviceInfoSerializer, self.device)
            output.encodeSerializableElement(desc, 7, AppInfoSerializer, self.app)
            output.encodeSerializableElement(desc, 8, AdObjectSerializer, self.ad_object)
            output.encodeNullableSerializableElement(desc, 9, UserSerializer, self.user)
            output.encodeNullableSerializableElement(desc, 10, ContentSerializer, self.content)
        }
    }
}
