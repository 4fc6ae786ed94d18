package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoPrivacyContext;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class PrivacyContextSerializerCompanion {

    /**
     * Hands out PrivacyContextSerializer.INSTANCE for EvmetoPrivacyContext rather than building
     * one.
     */
    @NotNull
    public final KSerializer<EvmetoPrivacyContext> serializer() {
        return PrivacyContextSerializer.INSTANCE;
    }
}
