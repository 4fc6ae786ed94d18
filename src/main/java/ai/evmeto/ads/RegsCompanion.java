/*
 * Returns the kotlinx.serialization serializer for Regs, the shared RegsSerializer instance.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class RegsCompanion {
   @NotNull
   public final KSerializer<Regs> serializer() {
      return RegsSerializer.INSTANCE;
   }
}
