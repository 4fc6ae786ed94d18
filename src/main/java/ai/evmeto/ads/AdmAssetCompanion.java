/*
 * Supplies the kotlinx.serialization serializer for AdmAsset; each call returns the single
 * AdmAssetSerializer.INSTANCE object.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AdmAssetCompanion {
   @NotNull
   public final KSerializer<AdmAsset> serializer() {
      return AdmAssetSerializer.INSTANCE;
   }
}
