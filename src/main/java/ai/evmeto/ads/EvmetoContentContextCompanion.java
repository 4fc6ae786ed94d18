/*
 * Provides the kotlinx.serialization serializer for EvmetoContentContext by returning the shared
 * EvmetoContentContextSerializer instance on every call.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoContentContext;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class EvmetoContentContextCompanion {
   @NotNull
   public final KSerializer<EvmetoContentContext> serializer() {
      return EvmetoContentContextSerializer.INSTANCE;
   }
}
