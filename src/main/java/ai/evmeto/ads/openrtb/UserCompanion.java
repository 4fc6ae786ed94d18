/*
 * Supplies the kotlinx.serialization serializer for the OpenRTB User object; each call returns
 * UserSerializer.INSTANCE.
 */
package ai.evmeto.ads.openrtb;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserCompanion {
   @NotNull
   public final KSerializer<User> serializer() {
      return UserSerializer.INSTANCE;
   }
}
