/*
 * Returns the kotlinx.serialization serializer for Geo, the shared GeoSerializer instance.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class GeoCompanion {
   @NotNull
   public final KSerializer<Geo> serializer() {
      return GeoSerializer.INSTANCE;
   }
}
