/*
 * A Java-side holder whose serializer() returns the single
 * AdLoadReceivedValidResponseMessageSerializer object, so all Java callers share that one
 * serializer.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdLoadReceivedValidResponseMessageSerializerCompanion {

    /**
     * Supplies AdLoadReceivedValidResponseMessageSerializer.instance for that message type,
     * without allocating.
     */
    @NotNull
    public final KSerializer<AdLoadReceivedValidResponseMessage> serializer() {
        return AdLoadReceivedValidResponseMessageSerializer.INSTANCE;
    }
}
