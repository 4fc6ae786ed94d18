package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BannerSerializerCompanion {

    /**
     * Returns BannerSerializer.INSTANCE as the serializer for Banner values.
     */
    @NotNull
    public final KSerializer<Banner> serializer() {
        return BannerSerializer.INSTANCE;
    }
}
