/*
 * Supplies the kotlinx.serialization serializer for the OpenRTB Content object; each call returns
 * ContentSerializer.INSTANCE.
 */
package ai.evmeto.ads.openrtb;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ContentCompanion {
   @NotNull
   public final KSerializer<Content> serializer() {
      return ContentSerializer.INSTANCE;
   }
}
