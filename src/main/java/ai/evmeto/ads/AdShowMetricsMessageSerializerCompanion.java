/*
 * Lets Java code get the AdShowMetricsMessage serializer: serializer() returns the single
 * AdShowMetricsMessageSerializer object.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdShowMetricsMessageSerializerCompanion {

    /**
     * Returns AdShowMetricsMessageSerializer.instance, the serializer used for
     * AdShowMetricsMessage values.
     */
    @NotNull
    public final KSerializer<AdShowMetricsMessage> serializer() {
        return AdShowMetricsMessageSerializer.INSTANCE;
    }
}
