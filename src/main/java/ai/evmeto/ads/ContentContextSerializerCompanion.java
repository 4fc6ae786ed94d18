package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoContentContext;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ContentContextSerializerCompanion {

    /**
     * Supplies EvmetoContentContextSerializer.instance for EvmetoContentContext; nothing is
     * allocated per call.
     */
    @NotNull
    public final KSerializer<EvmetoContentContext> serializer() {
        return EvmetoContentContextSerializer.INSTANCE;
    }
}
