/*
 * serializer() gives Java callers the single AdLoadRequestedMessageSerializer object, the same one
 * on every call.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdLoadRequestedMessageSerializerCompanion {

    /**
     * Returns AdLoadRequestedMessageSerializer.INSTANCE as the serializer for
     * AdLoadRequestedMessage values.
     */
    @NotNull
    public final KSerializer<AdLoadRequestedMessage> serializer() {
        return AdLoadRequestedMessageSerializer.INSTANCE;
    }
}
