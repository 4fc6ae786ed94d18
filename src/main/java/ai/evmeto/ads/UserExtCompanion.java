/*
 * Returns the kotlinx.serialization serializer for UserExt, the shared UserExtSerializer instance,
 * on each call.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserExtCompanion {
   @NotNull
   public final KSerializer<UserExt> serializer() {
      return UserExtSerializer.INSTANCE;
   }
}
