/*
 * Returns the shared ClickMessageSerializer singleton as the KSerializer for ClickMessage values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ClickMessageSerializerCompanion {

    @NotNull
    public final KSerializer<ClickMessage> serializer() {
        return ClickMessageSerializer.INSTANCE;
    }
}
