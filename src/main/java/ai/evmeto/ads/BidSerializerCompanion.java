/*
 * Hands out the single BidSerializer instance as the serializer for Bid.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BidSerializerCompanion {

    @NotNull
    public final KSerializer<Bid> serializer() {
        return BidSerializer.INSTANCE;
    }
}
