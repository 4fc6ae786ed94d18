/*
 * Gives Java callers the BillingPixelRequest serializer by returning the shared
 * BillingPixelRequestSerializer.INSTANCE object from serializer().
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BillingPixelRequestSerializerCompanion {

    /**
     * Hands out BillingPixelRequestSerializer.INSTANCE for BillingPixelRequest without
     * constructing anything.
     */
    @NotNull
    public final KSerializer<BillingPixelRequest> serializer() {
        return BillingPixelRequestSerializer.INSTANCE;
    }
}
