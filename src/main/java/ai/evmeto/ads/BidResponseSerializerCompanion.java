/*
 * Returns the shared BidResponseSerializer singleton as the KSerializer for BidResponse values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BidResponseSerializerCompanion {

    @NotNull
    public final KSerializer<BidResponse> serializer() {
        return BidResponseSerializer.INSTANCE;
    }
}
