/*
 * Returns the shared FeedAdMarkupSerializer singleton as the KSerializer for FeedAdMarkup values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class FeedAdMarkupSerializerCompanion {

    @NotNull
    public final KSerializer<FeedAdMarkup> serializer() {
        return FeedAdMarkupSerializer.INSTANCE;
    }
}
