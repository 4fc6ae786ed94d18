/*
 * Returns the shared ContentSerializer instance as the serializer for Content values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ContentSerializerCompanion {

    @NotNull
    public final KSerializer<Content> serializer() {
        return ContentSerializer.INSTANCE;
    }
}
