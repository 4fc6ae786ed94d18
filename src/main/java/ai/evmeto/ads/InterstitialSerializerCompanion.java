package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class InterstitialSerializerCompanion {

    /**
     * Returns InterstitialSerializer.INSTANCE typed as the serializer for Interstitial values.
     */
    @NotNull
    public final KSerializer<Interstitial> serializer() {
        return InterstitialSerializer.INSTANCE;
    }
}
