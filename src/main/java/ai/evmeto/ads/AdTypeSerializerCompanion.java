package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdTypeSerializerCompanion {

    /**
     * Returns AdType's serializer, which its companion caches.
     */
    @NotNull
    public final KSerializer<AdType> serializer() {
        return AdType.Companion.serializer();
    }
}
