/*
 * Supplies the kotlinx.serialization serializer for the SDK's EvmetoDramaRecord type; each call
 * returns the single EvmetoDramaRecordSerializer.INSTANCE object.
 */
package ai.evmeto.ads;

import ai.evmeto.android.sdk.EvmetoDramaRecord;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class EvmetoDramaRecordCompanion {
   @NotNull
   public final KSerializer<EvmetoDramaRecord> serializer() {
      return EvmetoDramaRecordSerializer.INSTANCE;
   }
}
