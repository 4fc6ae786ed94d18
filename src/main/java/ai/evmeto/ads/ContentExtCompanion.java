/*
 * Hands out the kotlinx.serialization serializer for ContentExt, returning the shared
 * ContentExtSerializer instance each call.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class ContentExtCompanion {
   @NotNull
   public final KSerializer<ContentExt> serializer() {
      return ContentExtSerializer.INSTANCE;
   }
}
