package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class CachedSerializerHolder {

    /**
     * Reads AdType's cached serializer from its delegate; the raw cast to KSerializer is
     * unchecked.
     */
    @NotNull
    public final KSerializer<AdType> serializer() {
        return (KSerializer) AdType.$cachedSerializer$delegate.getValue();
    }
}
