/*
 * Hands out the single SeatBidSerializer instance as the serializer for SeatBid.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SeatBidSerializerCompanion {

    @NotNull
    public final KSerializer<SeatBid> serializer() {
        return SeatBidSerializer.INSTANCE;
    }
}
