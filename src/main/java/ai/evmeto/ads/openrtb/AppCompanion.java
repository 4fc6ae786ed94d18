/*
 * Supplies the kotlinx.serialization serializer for the OpenRTB App object; each call returns
 * AppSerializer.INSTANCE.
 */
package ai.evmeto.ads.openrtb;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AppCompanion {
   @NotNull
   public final KSerializer<App> serializer() {
      return AppSerializer.INSTANCE;
   }
}
