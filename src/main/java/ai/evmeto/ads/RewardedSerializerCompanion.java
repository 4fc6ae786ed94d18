package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RewardedSerializerCompanion {

    /**
     * Returns RewardedSerializer.INSTANCE as the serializer for Rewarded values; nothing is
     * constructed.
     */
    @NotNull
    public final KSerializer<Rewarded> serializer() {
        return RewardedSerializer.INSTANCE;
    }
}
