/*
 * Supplies the kotlinx.serialization serializer for AdmProduct by forwarding to AdmProduct's own
 * companion accessor.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdmProductCompanion {
   @NotNull
   public final KSerializer<AdmProduct> serializer() {
      return AdmProduct.Companion.serializer();
   }
}
