/*
 * Returns the kotlinx.serialization serializer for BidImp, the shared ImpSerializer instance.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class BidImpCompanion {
   @NotNull
   public final KSerializer<BidImp> serializer() {
      return ImpSerializer.INSTANCE;
   }
}
