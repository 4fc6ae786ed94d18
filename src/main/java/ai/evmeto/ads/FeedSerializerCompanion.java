/*
 * Returns the shared FeedSerializer instance as the serializer for Feed values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class FeedSerializerCompanion {

    @NotNull
    public final KSerializer<Feed> serializer() {
        return FeedSerializer.INSTANCE;
    }
}
