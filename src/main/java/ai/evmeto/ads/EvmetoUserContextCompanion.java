/*
 * Supplies the kotlinx.serialization serializer for EvmetoUserContext, returning the shared
 * UserContextSerializer instance on each call.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoUserContext;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class EvmetoUserContextCompanion {
   @NotNull
   public final KSerializer<EvmetoUserContext> serializer() {
      return UserContextSerializer.INSTANCE;
   }
}
