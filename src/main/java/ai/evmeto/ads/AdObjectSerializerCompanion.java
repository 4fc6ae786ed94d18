/*
 * Returns the shared AdObjectSerializer singleton as the KSerializer for AdObject values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdObjectSerializerCompanion {

    @NotNull
    public final KSerializer<AdObject> serializer() {
        return AdObjectSerializer.INSTANCE;
    }
}
