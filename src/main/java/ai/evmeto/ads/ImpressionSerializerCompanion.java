/*
 * Returns the shared ImpressionSerializer singleton as the KSerializer for Impression values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ImpressionSerializerCompanion {

    @NotNull
    public final KSerializer<Impression> serializer() {
        return ImpressionSerializer.INSTANCE;
    }
}
