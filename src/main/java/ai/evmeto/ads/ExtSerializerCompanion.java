/*
 * Hands out the single ExtSerializer instance as the serializer for Ext.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ExtSerializerCompanion {

    @NotNull
    public final KSerializer<Ext> serializer() {
        return ExtSerializer.INSTANCE;
    }
}
