/*
 * Exposes the BidRequestSerializer object's INSTANCE to Java callers as BidRequest's KSerializer.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BidRequestSerializerCompanion {

    @NotNull
    public final KSerializer<BidRequest> serializer() {
        return BidRequestSerializer.INSTANCE;
    }
}
