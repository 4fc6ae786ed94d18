/*
 * Returns the shared ClickIdPayloadSerializer singleton as the KSerializer for ClickIdPayload
 * values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ClickIdPayloadSerializerCompanion {

    @NotNull
    public final KSerializer<ClickIdPayload> serializer() {
        return ClickIdPayloadSerializer.INSTANCE;
    }
}
