/*
 * Gives Java callers a KSerializer for UserProfileUpdateRequest, taken from the INSTANCE field of
 * UserProfileUpdateRequestSerializer.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserProfileUpdateRequestSerializerCompanion {

    @NotNull
    public final KSerializer<UserProfileUpdateRequest> serializer() {
        return UserProfileUpdateRequestSerializer.INSTANCE;
    }
}
