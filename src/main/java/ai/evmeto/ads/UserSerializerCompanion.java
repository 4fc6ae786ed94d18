/*
 * Lets Java code fetch the User serializer by returning the single UserSerializer instance.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserSerializerCompanion {

    @NotNull
    public final KSerializer<User> serializer() {
        return UserSerializer.INSTANCE;
    }
}
