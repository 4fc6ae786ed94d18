/*
 * Supplies the kotlinx.serialization serializer for AdMarkup by forwarding to AdMarkup's own
 * companion accessor.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdMarkupCompanion {
   @NotNull
   public final KSerializer<AdMarkup> serializer() {
      return AdMarkup.Companion.serializer();
   }
}
