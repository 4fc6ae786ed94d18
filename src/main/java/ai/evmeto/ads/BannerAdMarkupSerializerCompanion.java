/*
 * Returns the shared BannerAdMarkupSerializer singleton as the KSerializer for BannerAdMarkup
 * values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BannerAdMarkupSerializerCompanion {

    @NotNull
    public final KSerializer<BannerAdMarkup> serializer() {
        return BannerAdMarkupSerializer.INSTANCE;
    }
}
